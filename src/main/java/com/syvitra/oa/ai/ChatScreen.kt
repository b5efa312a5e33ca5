/*
 * Composes the conversation screen for the current instance and session: a header with stop
 * controls, error and notice lines, a lazy list of history, unconfirmed send receipts and one
 * trailing progress item, then the interaction prompt and the composer, with sheets and dialogs
 * switched on by local boolean states. Reading position is stored per ConversationPositionScope,
 * built from the login snapshot's site, key and epoch plus instance and session, so each login and
 * conversation keeps its own place. One effect restores that place and then clears restoring, a
 * second follows new output while pinned to the bottom, and a third records the position while the
 * user scrolls. listItemCount must count items in the same order the LazyColumn lays them out.
 * jumpToLatest resets those states and saves an at-latest position, and disposableEffectBody ties
 * permission and form monitoring to the lifecycle.
 */
package com.syvitra.oa.ai

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The "chat" route: history, composer, queue, artifacts, prompt library, skills and the chat tools. */
@Composable
fun ChatScreen(
    state: AppState,
    vm: AppViewModel,
    interactionVm: InteractionViewModel,
    back: () -> Unit,
    onOpenFile: (File) -> Unit,
    onOpenProjects: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val keyboard = LocalSoftwareKeyboardController.current
    val clipboard = LocalClipboardManager.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the switcher
    // outlives recompositions and conversation changes.
    val switcher: SessionModelSwitcher = viewModel()
    val instanceId = state.instance?.id
    // An empty id when there is no session; monitoring in disposableEffectBody is skipped for a
    // blank id.
    val sessionId = state.session?.id.orEmpty()
    // Taken once per instance and session, so a later login change does not rekey the position
    // scope until the conversation changes.
    val snapshot = remember(instanceId, sessionId) { Settings(context).snapshot() }
    val positionScope = remember(snapshot, instanceId, sessionId) {
        // A missing instance id becomes 0 in the key.
        ConversationPositionScope(snapshot.site, snapshot.key, snapshot.epoch, instanceId ?: 0, sessionId)
    }
    // A fresh list state per scope, so switching conversation starts from item 0 and the restore
    // effect runs again.
    val listState = remember(positionScope) { LazyListState() }
    // Starts true; cleared at the end of the restore effect or by jumpToLatest. While true, the
    // follow and record effects do nothing.
    val restoring = remember(positionScope) { mutableStateOf(true) }
    val preserveUnresolvedPosition = remember(positionScope) { mutableStateOf(false) }
    val pinnedToBottom = remember(positionScope) { mutableStateOf(true) }
    val showQuestions = remember { mutableStateOf(false) }
    // Keyed like the list so a new conversation does not inherit question-reading mode, while the
    // sheet flags above persist across conversations.
    val readingQuestion = remember(positionScope) { mutableStateOf(false) }
    val composerExpanded = remember { mutableStateOf(false) }
    val composerHadFocus = remember { mutableStateOf(false) }
    val composerFocus = remember { FocusRequester() }
    val showModel = remember { mutableStateOf(false) }
    val showQueue = remember { mutableStateOf(false) }
    val showArtifacts = remember { mutableStateOf(false) }
    val showTools = remember { mutableStateOf(false) }
    val showPrompts = remember { mutableStateOf(false) }
    val showSkills = remember { mutableStateOf(false) }
    val showServers = remember { mutableStateOf(false) }
    val showConversationInfo = remember { mutableStateOf(false) }
    val showDirectory = remember { mutableStateOf(false) }
    val showDiagnostics = remember { mutableStateOf(false) }
    // Holds whatever image source was tapped; null means the viewer is hidden.
    val showImageViewer = remember { mutableStateOf<Any?>(null) }
    // The chosen URIs, possibly an empty list when the picker is cancelled, go straight to
    // importAttachments.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> vm.importAttachments(uris) }
    val prompts = remember(instanceId, sessionId) {
        // The draft lambda reads the view model at call time, not the state captured at
        // composition, so the comparison in completed sees the live draft.
        PromptLibraryController(context, instanceId ?: 0, sessionId, scope, draft = { vm.state.value.draft }, completed = { _, draft ->
            // The loaded draft went into the queue with the template, so it leaves the composer.
            if (vm.state.value.draft == draft) vm.setDraft("")
            vm.loadCommands()
        })
    }
    // Marks the controller dead when the conversation changes or the screen leaves, since a new
    // controller is remembered for the new keys.
    DisposableEffect(prompts) { onDispose { prompts.alive = false } }
    // Restarts only when the owner, instance or session changes; the reply flag and state are
    // captured at that moment.
    DisposableEffect(owner, instanceId, sessionId) {
        ChatScreenDisposableEffectLambda(owner, interactionVm, sessionId, instanceId, context, !state.readOnly(), state, switcher)
            .invoke(this) as DisposableEffectResult
    }
    // Keyed on the notice text, so each new notice restarts the dismisser.
    LaunchedEffect(state.notice) { TransientNoticeDismisser(state.notice, vm)(this) }
    // Runs when the skills sheet closes, including the first composition where it starts closed.
    LaunchedEffect(showSkills.value) { if (!showSkills.value) ComposerFocusEffect(keyboard, composerExpanded, composerFocus)(this) }

    // The older-page item appears only while history is incomplete and at least one message
    // exists.
    val hasOlder = !state.historyComplete && state.messages.isNotEmpty()
    val offset = if (hasOlder) 1 else 0
    // Older-page item, messages, send receipts and the run progress line.
    val itemCount = offset + state.messages.size + state.sendReceipts.size + 1
    // Restore the saved reading position once history is there, or start at the latest message.
    LaunchedEffect(positionScope) {
        // The saved position is read before waiting, so it reflects where the reader left this
        // conversation.
        val saved = vm.conversationPositions.get(positionScope)
        // Suspends until the first state that ChatScreenHasContent accepts.
        snapshotFlow { vm.state.value }.first(ChatScreenHasContent())
        // No saved position, or one saved at the latest message, gives no target and ends at the
        // bottom.
        val target = if (saved != null && !saved.atLatest) {
            // Waits until history includes what ChatScreenPositionLoaded requires for the saved
            // entry, then looks up its message index, which may be null.
            val loaded = snapshotFlow { vm.state.value }.first(ChatScreenPositionLoaded(saved))
            positionMessageIndex(loaded.messages, saved.messageId)
        } else null
        if (target != null) {
            // Adds the older-page item. Example: target message 5 with incomplete history scrolls
            // to list item 6.
            val shift = if (!vm.state.value.historyComplete) 1 else 0
            // Waits until the laid-out item count and the expected count satisfy
            // ChatScreenIndexMatch, so scrolling does not land before items exist.
            snapshotFlow { listState.layoutInfo.totalItemsCount to listItemCount(vm.state.value) }.first(ChatScreenIndexMatch(target + shift))
            pinnedToBottom.value = false
            readingQuestion.value = saved?.readingQuestion == true
            // Restores the saved pixel offset within that item, or 0 when none was saved.
            listState.scrollToItem(target + shift, saved?.offset ?: 0)
        } else {
            // Records that a saved non-latest position could not be located.
            preserveUnresolvedPosition.value = saved != null && !saved.atLatest
            snapshotFlow { listState.layoutInfo.totalItemsCount to listItemCount(vm.state.value) }.first(ChatScreenPositiveMatch())
            // The last item is the progress item, so this shows the newest content.
            listState.scrollToItem(listState.layoutInfo.totalItemsCount - 1)
        }
        restoring.value = false
    }
    // Follow new output while pinned to the bottom; remember where the reader is otherwise.
    LaunchedEffect(itemCount, state.liveStream?.text) {
        // Re-runs on every new message, receipt or streamed chunk and jumps to the last item,
        // which holds the live reply.
        if (pinnedToBottom.value && !restoring.value && itemCount > 0) listState.scrollToItem(itemCount - 1)
    }
    LaunchedEffect(positionScope) {
        // Emissions during restoring or with no scroll in progress are ignored, so only reader
        // scrolling is recorded.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }.collect { (index, pixels) ->
            if (restoring.value || !listState.isScrollInProgress) return@collect
            // The reader counts as pinned exactly when the list cannot scroll further down.
            pinnedToBottom.value = !listState.canScrollForward
            val current = vm.state.value
            // Mirrors hasOlder from the current state. Example: first visible item 3 with the
            // older item present maps to message 2.
            val skip = if (!current.historyComplete && current.messages.isNotEmpty()) 1 else 0
            val last = current.messages.lastIndex
            // Saves the first visible message id (null when the top item is not a message), its
            // pixel offset, both flags and the key of the last message.
            vm.conversationPositions.put(
                positionScope,
                ConversationPosition(
                    current.messages.getOrNull(index - skip)?.id, pixels, pinnedToBottom.value, readingQuestion.value,
                    current.messages.lastOrNull()?.let { conversationMessageKey(it, last) },
                ),
            )
        }
    }

    // The prompt library replaces the whole screen; the early return skips every sheet and dialog
    // below, but the effects above stay active.
    if (showPrompts.value) {
        BackHandler { showPrompts.value = false }
        PromptLibraryScreen(prompts) { showPrompts.value = false }
        return
    }
    val jumpAction = JumpToLatestAction(
        scope, restoring, preserveUnresolvedPosition, showQuestions, readingQuestion, pinnedToBottom,
        context, snapshot, vm, state, itemCount, listState,
    )
    // Drives both the stop button and the one-second clock in the progress item.
    val running = state.commands.any { it.running } || state.currentSessionGroupActive()
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Column(Modifier.weight(1f)) {
                Text(state.session?.title ?: "会话", fontWeight = FontWeight.SemiBold, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(state.instance?.name.orEmpty(), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
            when {
                // A pending stop offers verification or another stop instead of the plain stop
                // button.
                state.stopPending -> {
                    TextButton(vm::verifyStop) { Text("核验停止") }
                    TextButton(vm::retryStopExplicitly) { Text("再次停止") }
                }
                // The stop button stays visible but disabled while an interrupt is in progress.
                running || state.interrupting -> TextButton(vm::interrupt, enabled = !state.interrupting) { Text("停止") }
            }
            IconButton({ showTools.value = true }) { Icon(Icons.Default.MoreVert, "会话工具") }
        }
        if (state.historySyncError.isNotBlank()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(state.historySyncError, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                TextButton(vm::retrySync) { Text("重试") }
            }
        }
        if (state.error.isNotBlank()) Box(Modifier.padding(horizontal = 16.dp)) { NoticeCard(state.error, true) }
        if (state.notice.isNotBlank()) Text(state.notice, Modifier.padding(horizontal = 16.dp), fontSize = 14.sp)
        // A tap on the conversation folds an empty composer away again.
        Box(Modifier.weight(1f).fillMaxWidth().pointerInput(state) { detectComposerDismissTaps(state, focusManager, keyboard, composerExpanded) }) {
            if (restoring.value && state.messages.isNotEmpty()) {
                ChatRestoringContent(
                    restoring, preserveUnresolvedPosition, showQuestions, readingQuestion, pinnedToBottom, scope,
                    context, snapshot, vm, state, itemCount, listState,
                ).invoke()
            }
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                if (hasOlder) item(key = "older") { LoadOlderItem(vm, state, restoring) }
                // Keys combine the message with its index so items keep identity across history
                // updates.
                items(state.messages.size, key = { conversationMessageKey(state.messages[it], it) }) { index ->
                    ChatMessageItem(index, state, snapshot, context, vm, composerExpanded, showImageViewer)
                }
                // The prefix keeps receipt keys apart from the fixed older and progress keys.
                items(state.sendReceipts, key = { "receipt-" + it.id }) { receipt -> SendReceiptItem(receipt, state, vm) }
                // Always present and always last, which is the extra item counted in itemCount and
                // listItemCount.
                item(key = "progress") {
                    if (state.messages.isEmpty() && (state.loadingMessages || state.historySyncing)) {
                        Text("正在加载聊天记录…", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else if (state.messages.isEmpty()) {
                        EmptyHint("还没有消息")
                    }
                    // Remembered inside the item, so the clock resets when the item leaves
                    // composition.
                    val now = remember { mutableStateOf(System.currentTimeMillis()) }
                    // Ticks once a second while running; when running turns false the loop ends
                    // and the value freezes.
                    LaunchedEffect(running) {
                        while (running) {
                            now.value = System.currentTimeMillis()
                            delay(1_000)
                        }
                    }
                    // The reply as it streams in, until history holds it.
                    state.liveStream?.takeIf { it.sessionId == sessionId && it.text.isNotBlank() && !it.covered(state.messages) }?.let { live ->
                        MessageBubble(ChatMessage(live.messageId, "assistant", live.text, emptyList(), emptyList(), live.updatedAt), state.artifacts, "", null) {}
                    }
                    val interaction = interactionVm.state.value
                    // Input counts as awaited when a permission request or form is pending; the
                    // detail comes from the latest receipt still submitting.
                    executionFeedback(
                        state.commands, state.sending, interaction.pendingPermission != null || interaction.pendingForm != null,
                        state.messages.lastOrNull()?.activeTools.orEmpty(), state.currentSessionGroupActive(),
                        state.sendReceipts.lastOrNull { it.phase == "submitting" }?.detail.orEmpty(),
                    )?.let { feedback -> Box(Modifier.padding(horizontal = 16.dp)) { ExecutionFeedbackView(feedback, now.value) } }
                    Box(Modifier.padding(horizontal = 16.dp)) { RunProgressView(state, running, now.value) }
                }
            }
            // The jump button is offered only once restoring is over and the reader has scrolled
            // away from the bottom.
            if (!pinnedToBottom.value && !restoring.value) {
                SmallFloatingActionButton(jumpAction, Modifier.align(Alignment.BottomEnd).padding(16.dp)) { Text("最新", Modifier.padding(horizontal = 8.dp)) }
            }
        }
        InteractionPrompt(interactionVm)
        ChatScreenBottomContent(
            state, composerExpanded, switcher, showModel, keyboard, context, vm, prompts, showQueue,
            composerFocus, showImageViewer, picker, composerHadFocus,
        ).invoke()
    }

    if (showTools.value) {
        val close = { showTools.value = false }
        // listOfNotNull drops the workbench entry without an instance and the projects entry
        // without a callback; each tool closes the sheet first.
        val tools = listOfNotNull(
            ConversationTool("提问导航") { close(); showQuestions.value = true },
            ConversationTool("待发队列") { close(); showQueue.value = true },
            ConversationTool("会话产物") { close(); showArtifacts.value = true; vm.loadArtifacts() },
            ConversationTool("提示词库") { close(); showPrompts.value = true },
            ConversationTool("技能") { close(); showSkills.value = true },
            ConversationTool("服务器库") { close(); showServers.value = true },
            ConversationTool("会话信息") { close(); showConversationInfo.value = true },
            ConversationTool("立即同步") { close(); vm.retrySync() },
            instanceId?.let { id -> ConversationTool("完整工作台") { close(); FullWorkbenchActivity.open(context, id, sessionId) } },
            onOpenProjects?.let { open -> ConversationTool("项目") { close(); open() } },
        )
        ConversationToolsSheet(tools, close)
    }
    if (showQuestions.value) {
        // canLoadMore requires at least one completed sync and no history load running.
        ConversationQuestionSheet(
            questions = conversationQuestions(state.messages),
            hasMore = !state.historyComplete,
            loading = state.loadingOlder,
            canLoadMore = state.lastSyncedAt > 0 && !state.loadingMessages && !state.historySyncing,
            onSelect = { key ->
                showQuestions.value = false
                conversationQuestionIndex(state.messages, key, hasOlder)?.let { index ->
                    pinnedToBottom.value = false
                    // Unpins and marks question reading so the recorded position keeps that mode.
                    readingQuestion.value = true
                    scope.launch { listState.scrollToItem(index) }
                }
            },
            onLoadMore = vm::loadOlder,
            onDismiss = { showQuestions.value = false },
        )
    }
    if (showQueue.value) {
        // These edit states are remembered inside the branch, so they are discarded when the queue
        // sheet closes and start empty on reopening.
        val editing = remember { mutableStateOf<Command?>(null) }
        val editError = remember { mutableStateOf("") }
        val editText = remember { mutableStateOf("") }
        val editFiles = remember { mutableStateOf<List<CommandFile>>(emptyList()) }
        val editModel = remember { mutableStateOf<ModelChoice?>(null) }
        val removing = remember { mutableStateOf<Command?>(null) }
        ThumbMenuSheet("待发队列", onDismiss = { showQueue.value = false }, maxHeightFraction = 0.9f) {
            // Queued commands are passed apart from all others.
            QueueSheetContent(
                state, state.commands.filter { it.queued }, vm, state.commands.filterNot { it.queued },
                editing, editError, editText, editFiles, editModel, removing,
            )
        }
        val choosingModel = remember { mutableStateOf(false) }
        editing.value?.let { command ->
            AlertDialog(
                onDismissRequest = { editing.value = null },
                title = { Text("编辑命令") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        OutlinedTextField(editText.value, { editText.value = it }, Modifier.fillMaxWidth())
                        editFiles.value.forEach { file ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(file.name, Modifier.weight(1f), fontSize = 15.sp)
                                // Removal is by value from the local list; nothing changes on the
                                // server until Save.
                                TextButton({ editFiles.value = editFiles.value - file }) { Text("移除") }
                            }
                        }
                        TextButton({ choosingModel.value = true }) { EditModelLabel(editModel) }
                        if (editError.value.isNotBlank()) Text(editError.value, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                    }
                },
                confirmButton = {
                    TextButton({
                        // The dialog closes right after the call, whatever its outcome; the button
                        // is disabled while the queue is busy.
                        vm.saveEditableCommand(command, editText.value, editFiles.value, editModel.value)
                        editing.value = null
                    }, enabled = !state.queueBusy) { Text("保存") }
                },
                dismissButton = { TextButton({ editing.value = null }) { Text("取消") } },
            )
        }
        if (choosingModel.value) {
            // Choosing a model here only changes the local edit choice, applied with Save.
            SessionModelDialog(
                ModelSwitchState(state.models, editModel.value),
                onReload = vm::loadModels,
                onApply = { choice -> editModel.value = choice; choosingModel.value = false },
                onDismiss = { choosingModel.value = false },
            )
        }
        removing.value?.let { command ->
            AlertDialog(
                onDismissRequest = { removing.value = null },
                title = { Text("删除命令") },
                text = { Text("从队列撤回「${command.promptText.ifBlank { command.summary }.ifBlank { "附件命令" }}」？撤回后不会发送到会话。") },
                confirmButton = { TextButton({ vm.cancelCommand(command); removing.value = null }) { Text("撤回") } },
                dismissButton = { TextButton({ removing.value = null }) { Text("取消") } },
            )
        }
    }
    if (showArtifacts.value) {
        val search = remember { mutableStateOf("") }
        // Search, selection, delete and collapse states reset whenever the sheet closes.
        val selected = remember { mutableStateOf<Set<Int>>(emptySet()) }
        val deleting = remember { mutableStateOf(false) }
        val deleteReason = remember { mutableStateOf("") }
        val deleteConfirmed = remember { mutableStateOf(false) }
        val collapsed = remember { mutableStateOf<Set<String>>(emptySet()) }
        // Filtering reruns on each recomposition from the current artifacts and search text, and
        // grouping works on the filtered list.
        val filtered = ArtifactGroups.filter(state.artifacts, search.value)
        ThumbMenuSheet("会话产物", onDismiss = { showArtifacts.value = false }, maxHeightFraction = 0.9f) {
            with(
                ArtifactsSheetContent(
                    filtered, state, ArtifactGroups.group(filtered), vm, search, selected, deleting, deleteReason,
                    deleteConfirmed, collapsed, clipboard, onOpenFile,
                ),
            ) { invoke() }
        }
    }
    if (showSkills.value) {
        ThumbMenuSheet("技能", onDismiss = { showSkills.value = false }, maxHeightFraction = 0.9f) {
            // Closing the sheet here also re-triggers the composer focus effect keyed on
            // showSkills.
            SkillsPanel(instanceId ?: 0, state.instance?.online == true, state.session == null || state.readOnly()) { text ->
                vm.setDraft(appendMessageDraft(vm.state.value.draft, text))
                composerExpanded.value = true
                showSkills.value = false
            }
        }
    }
    if (showServers.value) {
        ThumbMenuSheet("服务器库", onDismiss = { showServers.value = false }, maxHeightFraction = 0.9f) {
            ServerLibrarySheet(instanceId ?: 0, state.session?.id) { text ->
                vm.setDraft(appendMessageDraft(vm.state.value.draft, text))
                composerExpanded.value = true
                showServers.value = false
            }
        }
    }
    if (showConversationInfo.value) {
        ThumbMenuSheet("会话信息", onDismiss = { showConversationInfo.value = false }) {
            ChatScreenInfoContent(state, clipboard, showConversationInfo, showDirectory, showDiagnostics).invoke()
        }
    }
    if (showDirectory.value) {
        ThumbMenuSheet("切换目录", onDismiss = { showDirectory.value = false }) {
            SessionDirectoryPanel(
                state.session?.id, state.session?.directory.orEmpty(), state.canManageSessions, state.canManageSession(),
                directoryChoices(state.workspace, state.employeeWorkspaces), vm::moveSessionDirectory, { vm.verifySessionDirectory() }, vm.sessionDirectory,
            )
        }
    }
    if (showDiagnostics.value) {
        ThumbMenuSheet("诊断工具", onDismiss = { showDiagnostics.value = false }) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The callback refreshes transport diagnostics before reading the native MCP
                // status.
                TransportDiagnosticsPanel(sessionId, vm.transportEngine, vm.transportBridge) { id, done -> vm.readTransportDiagnostics(); vm.readNativeMcpStatus(id, done) }
            }
        }
    }
    if (showModel.value) {
        SessionModelDialog(
            switcher.state.value,
            onReload = { instanceId?.let { switcher.open(it, sessionId) } },
            onVerifyPending = { switcher.verifyPending(vm::modelChanged) },
            onApply = { choice -> switcher.switchTo(choice, vm::modelChanged) },
            onDismiss = {
                showModel.value = false
                switcher.close()
            },
        )
    }
    // Any non-null source shows the viewer; closing it clears the source.
    showImageViewer.value?.let { source -> OriginalImageViewer(source) { showImageViewer.value = null } }
}

/** Items of the chat list for [state], in the order ChatScreen lays them out. */
private fun listItemCount(state: AppState): Int =
    (if (!state.historyComplete && state.messages.isNotEmpty()) 1 else 0) + state.messages.size + state.sendReceipts.size + 1

/** A send not yet seen in history: its text, delivery state and, when uncertain, verify / resend. */
@Composable
private fun SendReceiptItem(receipt: SendReceipt, state: AppState, vm: AppViewModel) {
    // The queue command, if any, whose id matches the receipt, used to refine the label.
    val command = state.commands.firstOrNull { it.id == receipt.commandId }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalAlignment = Alignment.End) {
        Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = MaterialTheme.shapes.medium) {
            Column(Modifier.padding(12.dp)) {
                if (receipt.text.isNotBlank()) Text(receipt.text, fontSize = 16.sp)
                if (receipt.files.isNotEmpty()) Text("附件：" + receipt.files.joinToString("、") { it.name }, fontSize = 13.sp)
            }
        }
        Text(receiptLabel(receipt, command), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Actions appear only for uncertain or failed receipts; resend is disabled while another
        // send is in progress.
        if (receipt.phase == "uncertain" || receipt.phase == "failed") {
            Row {
                if (receipt.phase == "uncertain") {
                    TextButton(vm::verifyUncertainSends) { Text("核验") }
                    TextButton({ vm.resendUncertain(receipt) }, enabled = !state.sending) { Text("仍要重发") }
                }
                TextButton({ vm.dismissSendReceipt(receipt.id) }) { Text("移除") }
            }
        }
    }
}

/** Leaves position restoring and question reading, pins the list to the bottom and records that. */
internal fun jumpToLatest(
    scope: CoroutineScope,
    restoring: MutableState<Boolean>,
    preserveUnresolvedPosition: MutableState<Boolean>,
    showQuestions: MutableState<Boolean>,
    readingQuestion: MutableState<Boolean>,
    pinnedToBottom: MutableState<Boolean>,
    context: Context,
    snapshot: Settings.AuthSnapshot?,
    model: AppViewModel,
    state: AppState,
    itemCount: Int,
    listState: LazyListState,
) {
    restoring.value = false
    preserveUnresolvedPosition.value = false
    showQuestions.value = false
    readingQuestion.value = false
    pinnedToBottom.value = true
    val instance = state.instance?.id
    val session = state.session?.id
    // The position is saved only while the snapshot is still the current login, so it is never
    // written under a login that has changed.
    if (snapshot != null && instance != null && session != null && Settings(context).isCurrent(snapshot)) {
        val last = state.messages.lastOrNull()
        // Stores offset 0 with atLatest true, so the next restore goes to the bottom instead of an
        // old message.
        model.conversationPositions.put(
            ConversationPositionScope(snapshot.site, snapshot.key, snapshot.epoch, instance, session),
            ConversationPosition(last?.id, 0, true, false, last?.let { conversationMessageKey(it, state.messages.lastIndex) }),
        )
    }
    // With the progress item always counted, this scrolls to that last item.
    scope.launch { if (itemCount > 0) listState.scrollToItem(itemCount - 1) }
}

/**
 * While the chat is resumed, watches the session's permission requests and forms (when [flag]
 * allows replies); leaving the session stops watching and closes the model switcher.
 */
internal fun disposableEffectBody(
    owner: LifecycleOwner,
    interactionVm: InteractionViewModel,
    text: String,
    value: Int?,
    context: Context,
    flag: Boolean,
    state: AppState,
    switcher: SessionModelSwitcher,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // Each resume restarts monitoring only when replies are allowed and both ids are
            // present; each pause stops it.
            Lifecycle.Event.ON_RESUME -> if (flag && value != null && text.isNotBlank()) interactionVm.startMonitoring(text, value)
            Lifecycle.Event.ON_PAUSE -> interactionVm.stopMonitoring()
            else -> Unit
        }
    }
    // Adding an observer to a lifecycle that is already resumed delivers the catch-up events, so
    // monitoring starts at once.
    owner.lifecycle.addObserver(observer)
    // Disposal removes the observer, stops monitoring and closes the model switcher, so nothing
    // keeps watching the previous session.
    return scope.onDispose {
        owner.lifecycle.removeObserver(observer)
        interactionVm.stopMonitoring()
        switcher.close()
    }
}
