/*
 * Renders the bottom area of a chat screen: a queue-sync error, a notice about external execution,
 * a summary of queued commands, and a message composer. The composer is either folded to one
 * tappable line or expanded with a model label, an attachment list, a text field and send actions.
 * ChatScreenBottomContent receives the app state, the view model and several MutableState flags
 * owned by its caller, and invoke reads them on each composition. Its button actions are
 * remembered lambdas that write those flags or call AppViewModel methods such as send, setDraft,
 * removeAttachment and setQueuePaused. The composer's expanded flag is shared by the focus
 * tracker, the send actions and CollapsedComposer's tap handler, which together decide when the
 * composer folds and unfolds.
 */
package com.syvitra.oa.ai

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File

/**
 * Bundles the bottom-area dependencies as constructor fields so invoke needs no parameters;
 * composerExpanded, showModel, showQueue, showImageViewer and composerHadFocus are caller-owned
 * flags that this class reads and writes but never creates.
 */
internal class ChatScreenBottomContent(
    private val state: AppState,
    private val composerExpanded: MutableState<Boolean>,
    private val modelSwitcher: SessionModelSwitcher,
    private val showModel: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val context: Context,
    private val vm: AppViewModel,
    private val prompts: PromptLibraryController,
    private val showQueue: MutableState<Boolean>,
    private val composerFocus: FocusRequester,
    private val showImageViewer: MutableState<Any?>,
    private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val composerHadFocus: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, an instance is drawn by calling it like a function, e.g.
     * ChatScreenBottomContent(...)(), from inside a composable scope.
     */
    @Composable
    operator fun invoke() {
        // Modifier order matters: the column fills the width, centers its content and is then
        // capped at 840 dp, so on a wide screen it sits centered at that width; animateContentSize
        // smooths height changes over 180 ms when the composer folds or unfolds, and
        // navigationBarsPadding keeps the controls above the system navigation bar.
        Column(
            Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = 840.dp)
                .animateContentSize(tween(180)).padding(horizontal = 16.dp, vertical = 8.dp).navigationBarsPadding(),
        ) {
            val queueSyncError = state.queueSyncError
            // Shown only for a non-blank message, so an empty or whitespace-only string hides the
            // error line.
            if (queueSyncError.isNotBlank()) {
                Text(queueSyncError, color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
            }
            // The composer folds only when nothing keeps it open: expanded=false, draft "" and no
            // attachments give true, while a draft of "hi" keeps it open even with expanded=false.
            val collapsed = !composerExpanded.value && state.draft.isBlank() && state.attachments.isEmpty()
            // The notice row appears only when externalExecutionLabel returns a label for the
            // current external execution; a null result hides it.
            externalExecutionLabel(state.externalExecution)?.let { label ->
                val openFullWorkbench = remember(state, context) {
                    {
                        // Opens the full workbench only when both an instance id and a session id
                        // exist; if either is null the tap does nothing. The trailing Unit gives
                        // the lambda the type () -> Unit that onClick expects, since the let chain
                        // alone would yield a nullable result.
                        state.instance?.id?.let { inst -> state.session?.id?.let { sess -> FullWorkbenchActivity.open(context, inst, sess) } }
                        Unit
                    }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("$label。请在完整工作台下发外部任务", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                    TextButton(onClick = openFullWorkbench) { Text("完整工作台") }
                }
            }
            // Counts only commands flagged as queued; the row also appears with zero queued
            // commands when queueTargetPaused is non-null, so a paused target with nothing queued
            // still shows the summary and the pause toggle.
            val queuedCommandCount = state.commands.count { command -> command.queued }
            if (queuedCommandCount > 0 || state.queueTargetPaused != null) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Keyed on state so the lambda reads the current queuePaused: with queuePaused
                    // true, a tap calls setQueuePaused(false).
                    val toggleQueuePaused = remember(vm, state) { { vm.setQueuePaused(!state.queuePaused) } }
                    Text("待发 $queuedCommandCount 条" + if (state.queuePaused) " · 已暂停" else "", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                    // Disabled while a queue operation is busy or while the prompt library reports
                    // blocked.
                    TextButton(onClick = toggleQueuePaused, enabled = !state.queueBusy && !prompts.blocked) {
                        Text(if (state.queuePaused) "继续" else "暂停")
                    }
                    // Only sets the caller's showQueue flag; nothing here draws the details view.
                    TextButton(onClick = { showQueue.value = true }) { Text("详情") }
                }
            }
            if (collapsed) {
                // Setting the flag to true moves composition into the expanded branch, where the
                // LaunchedEffect below then focuses the field and shows the keyboard.
                val expandComposer = remember(composerExpanded) { { composerExpanded.value = true } }
                val collapsedSwitchModel = remember(state, modelSwitcher, showModel) {
                    {
                        // Unlike the expanded view's switch action, this one also requires a
                        // session from state: without an instance id or a session id the tap does
                        // nothing; otherwise the switcher is opened for that pair before showModel
                        // is set.
                        state.instance?.id?.let { instanceId -> state.session?.id?.let { sessionId -> modelSwitcher.open(instanceId, sessionId); showModel.value = true } }
                        Unit
                    }
                }
                CollapsedComposer(state, expandComposer, collapsedSwitchModel)
            } else {
                // Focus the input and bring up the keyboard once the composer is expanded
                LaunchedEffect(composerExpanded.value) {
                    // The effect restarts whenever composerExpanded changes and each time this
                    // branch re-enters composition, but acts only when the flag is true, so a
                    // composer held open only by a draft or an attachment does not grab focus.
                    if (composerExpanded.value) {
                        composerFocus.requestFocus()
                        keyboard?.show()
                    }
                }
                state.session?.let { session ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Falls back to a fixed default-model label when the session has no model
                        // or label, so modelLabel is never null and listOfNotNull can drop only
                        // the sync label.
                        val modelLabel = session.model?.label ?: "会话默认模型"
                        // The first true condition wins: cached history outranks an ongoing sync,
                        // and a positive lastSyncedAt counts only when neither holds. With no sync
                        // yet syncLabel is null and the row shows just the model label; a label
                        // "A" while syncing reads "A · 同步中".
                        val syncLabel = when {
                            state.historyFromCache -> "缓存 · 待校准"
                            state.historySyncing -> "同步中"
                            state.lastSyncedAt > 0L -> "已同步"
                            else -> null
                        }
                        val sessionModelLabel = listOfNotNull(modelLabel, syncLabel).joinToString(" · ")
                        Text(sessionModelLabel, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Uses the session captured by the let rather than state.session, so only
                        // the instance id can be missing; keyed on session so a different session
                        // rebuilds the lambda.
                        val switchModel = remember(state, modelSwitcher, session, showModel) {
                            { state.instance?.id?.let { instanceId -> modelSwitcher.open(instanceId, session.id); showModel.value = true }; Unit }
                        }
                        TextButton(switchModel) { Text("切换") }
                    }
                }
                if (state.attachments.isNotEmpty()) {
                    // The list is capped at 144 dp and scrolls, so many attachments cannot push
                    // the text field off the screen.
                    Column(Modifier.heightIn(max = 144.dp).verticalScroll(rememberScrollState())) {
                        state.attachments.forEachIndexed { index, attachment ->
                            Row(Modifier.fillMaxWidth().padding(bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                if (attachment.isImage) {
                                    val imageSource = remember(attachment.localFile, attachment.dataUri) {
                                        // A local file path wins; otherwise the result of
                                        // decodeInlineImage on the data URI is used. Remembering
                                        // on both fields means the decode runs again only when one
                                        // of them changes, and a null result leaves the thumbnail
                                        // not clickable.
                                        attachment.localFile?.let(::File) ?: decodeInlineImage(attachment.dataUri)
                                    }
                                    val openAttachmentImage =
                                        remember(imageSource, showImageViewer) { { imageSource?.let { showImageViewer.value = it }; Unit } }
                                    Box(
                                        Modifier.size(48.dp).clickable(
                                            enabled = imageSource != null,
                                            role = Role.Button,
                                            onClick = openAttachmentImage,
                                        ).semantics { contentDescription = "查看图片：${attachment.name}" },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // The 42 dp cropped thumbnail sits inside the 48 dp touch
                                        // box, and the zoom badge is drawn over it at the
                                        // bottom-end corner because it is declared after the image
                                        // in the Box.
                                        AsyncImage(imageSource, null, contentScale = ContentScale.Crop, modifier = Modifier.size(42.dp))
                                        Icon(
                                            Icons.Default.ZoomIn,
                                            null,
                                            Modifier.align(Alignment.BottomEnd).size(18.dp).background(Color.Black.copy(alpha = .65f), CircleShape)
                                                .padding(2.dp),
                                            tint = Color.White,
                                        )
                                    }
                                }
                                // Non-image attachments show only this line; the prefix tells an
                                // image from a file, and long names end in an ellipsis.
                                Text(
                                    "${if (attachment.isImage) "图片" else "文件"}：${attachment.name}",
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 15.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Removes by position, not identity: with attachments [a, b, c],
                                // tapping remove on b calls removeAttachment(1). Keying on index
                                // gives each row a lambda for its own slot.
                                val removeAttachment = remember(vm, index) { { vm.removeAttachment(index) } }
                                TextButton(removeAttachment) { Text("移除") }
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.Bottom) {
                    // The launcher is given MIME filters for images, PDF, any text type, Office
                    // Open XML spreadsheets and word-processing documents, and zip archives.
                    val launchAttachmentPicker = remember(picker) {
                        {
                            picker.launch(
                                arrayOf(
                                    "image/*",
                                    "application/pdf",
                                    "text/*",
                                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                    "application/zip",
                                ),
                            )
                        }
                    }
                    IconButton(launchAttachmentPicker, Modifier.size(44.dp)) { Icon(Icons.Default.AttachFile, null) }
                    val conversationInput = state.draft
                    // The field holds no text of its own: every edit goes to setDraft, and the
                    // field shows whatever state.draft holds on the next composition.
                    val conversationDraftChange = remember(vm) { vm::setDraft }
                    // Collapse the composer again when it loses focus with nothing typed or attached
                    val trackComposerFocus = remember(state, composerHadFocus, composerExpanded) {
                        { focusState: FocusState ->
                            when {
                                // Any gain of focus, such as a tap on the field, records that the
                                // field had focus and forces the composer open.
                                focusState.isFocused -> {
                                    composerHadFocus.value = true
                                    composerExpanded.value = true
                                }

                                // Runs only for a loss of focus that follows a gain; an unfocused
                                // report with no earlier focus matches no branch and changes
                                // nothing. The draft and attachments are read from state, which is
                                // why the lambda is keyed on state.
                                composerHadFocus.value -> {
                                    composerHadFocus.value = false
                                    if (state.draft.isBlank() && state.attachments.isEmpty()) {
                                        composerExpanded.value = false
                                    }
                                }
                            }
                        }
                    }
                    // The field grows from one to eight lines, and its test tag lets UI tests find
                    // it.
                    OutlinedTextField(
                        conversationInput,
                        conversationDraftChange,
                        Modifier.weight(1f).testTag("conversation-input").focusRequester(composerFocus).onFocusChanged(trackComposerFocus),
                        placeholder = { Text("输入消息...") },
                        maxLines = 8,
                        minLines = 1,
                        shape = RoundedCornerShape(16.dp),
                    )
                    // Sending needs no send in progress, no block from the prompt library, and
                    // either non-blank text or at least one attachment; whitespace-only text with
                    // no attachment keeps the button disabled.
                    val sendReady =
                        !state.sending && !prompts.blocked && (state.draft.isNotBlank() || state.attachments.isNotEmpty())
                    val sendToCloud = remember(vm, keyboard, composerExpanded) {
                        {
                            // Sends with mode "immediate", then clears the expanded flag and hides
                            // the keyboard; the composer folds only once the draft and attachments
                            // are also empty, because collapsed checks them too.
                            vm.send("immediate")
                            composerExpanded.value = false
                            keyboard?.hide()
                            Unit
                        }
                    }
                    Button(sendToCloud, Modifier.padding(start = 6.dp).heightIn(min = 44.dp), enabled = sendReady) {
                        // While a send is in progress the button shows a small spinner in the
                        // onPrimary color instead of its text, and sendReady disables it at the
                        // same time.
                        if (state.sending) {
                            CircularProgressIndicator(
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(18.dp),
                            )
                        } else {
                            Text("发送")
                        }
                    }
                }
                // The secondary actions sit in a horizontally scrolling row, so they stay
                // reachable on narrow screens.
                Row(Modifier.padding(top = 4.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    val queueReady =
                        !state.sending && !prompts.blocked && (state.draft.isNotBlank() || state.attachments.isNotEmpty())
                    // Follows the same steps as the immediate send but with mode "queue"; the next
                    // action uses "queue-paused". Both then clear the expanded flag and hide the
                    // keyboard in the same way.
                    val queueForAccountDevice = remember(vm, keyboard, composerExpanded) {
                        {
                            vm.send("queue")
                            composerExpanded.value = false
                            keyboard?.hide()
                            Unit
                        }
                    }
                    TextButton(onClick = queueForAccountDevice, enabled = queueReady) { Text("统一下发") }
                    val queuePausedForAccountDevice = remember(vm, keyboard, composerExpanded) {
                        {
                            vm.send("queue-paused")
                            composerExpanded.value = false
                            keyboard?.hide()
                            Unit
                        }
                    }
                    TextButton(onClick = queuePausedForAccountDevice, enabled = queueReady) { Text("暂存待发") }
                }
            }
        }
    }
}

/** The composer folded to one line: tapping it expands the composer; the model label opens the switcher. */
@Composable
internal fun CollapsedComposer(state: AppState, onExpand: () -> Unit, onSwitchModel: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A styled Box stands in for the text field: it holds only placeholder text, and any tap
        // on it runs onExpand rather than taking input.
        Box(
            Modifier.weight(1f).heightIn(min = 44.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
                .clickable(role = Role.Button, onClick = onExpand).padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text("输入消息...", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
        }
        // The model button appears only with an active session and uses the same default-model
        // fallback as the expanded view, but without the sync status.
        state.session?.let { session ->
            TextButton(onSwitchModel) { Text(session.model?.label ?: "会话默认模型", maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}
