/*
 * Renders the placeholder shown while a chat list's last reading position is being restored: a
 * centered status line and a text button that calls jumpToLatest. Because the class implements the
 * composable function type, an instance can be passed wherever a @Composable () -> Unit content
 * lambda is expected. Every constructor value, including the shared MutableState flags, is stored
 * and handed unchanged to jumpToLatest on click. The flags it changes are therefore the same
 * objects the caller observes.
 */
package com.syvitra.oa.ai

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/** Shown while the last reading position is being restored, with a button to jump to the latest messages. */
internal class ChatRestoringContent(
    private val restoring: MutableState<Boolean>,
    private val preserveUnresolvedPosition: MutableState<Boolean>,
    private val showQuestions: MutableState<Boolean>,
    private val readingQuestion: MutableState<Boolean>,
    private val pinnedToBottom: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val snapshot: Settings.AuthSnapshot?,
    private val model: AppViewModel,
    private val state: AppState,
    private val itemCount: Int,
    private val listState: LazyListState,
) : @Composable () -> Unit {
    /**
     * The annotation must be repeated on the override so that invoke may call composables such as
     * Column and Text.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Static status text with no progress value; it stays until the caller stops composing
            // this content.
            Text("正在恢复上次阅读位置…", fontSize = 15.sp)
            // The onClick lambda runs on a tap, not during composition. Each MutableState is read
            // at that moment, while itemCount and snapshot keep the values given to the
            // constructor.
            TextButton(
                onClick = {
                    jumpToLatest(
                        scope = scope,
                        restoring = restoring,
                        preserveUnresolvedPosition = preserveUnresolvedPosition,
                        showQuestions = showQuestions,
                        readingQuestion = readingQuestion,
                        pinnedToBottom = pinnedToBottom,
                        context = context,
                        snapshot = snapshot,
                        model = model,
                        state = state,
                        itemCount = itemCount,
                        listState = listState,
                    )
                },
            ) {
                Text("跳到最新")
            }
        }
    }
}
