/*
 * Renders the message at index as a bubble. For user messages, while nothing is sending, it also
 * offers a callback that copies the message text into the composer draft.
 */
package com.syvitra.oa.ai

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.ChatMessageItem(
    index: Int,
    state: AppState,
    promptIdentity: Settings.AuthSnapshot,
    context: Context,
    viewModel: AppViewModel,
    composerExpanded: MutableState<Boolean>,
    showImageViewer: MutableState<Any?>
) {
    val message = state.messages[index]
    // The markdown state key joins the identity's site, key and epoch with the instance and
    // session ids, so a change to any of them yields a new key.
    MessageBubble(
        message = message,
        artifacts = state.artifacts,
        markdownStateKey = "${promptIdentity.site}/${promptIdentity.key}/${promptIdentity.epoch}/${state.instance?.id}/${state.session?.id}",
        onAppendPrompt = if (state.messages[index].role == "user" && !state.sending) { text ->
            if (Settings(context).isCurrent(promptIdentity)) {
                // The callback can run later, so it checks the live state rather than the captured
                // one, and ignores the tap if the instance or session has since changed.
                viewModel.state.value.let { current ->
                    if (current.instance?.id == state.instance?.id && current.session?.id == state.session?.id) {
                        viewModel.setDraft(appendMessageDraft(viewModel.state.value.draft, text))
                        composerExpanded.value = true
                        viewModel.notice("文字已放入输入框，请检查后手动发送；历史附件不会自动附加")
                    }
                }
            }
        } else null,
        onOpenImage = { uri -> showImageViewer.value = uri }
    )
}
