/*
 * Composable body of a conversation-info panel that reads the current AppState and shows the
 * session title, instance, session ID, working directory and model. Buttons copy the title or ID
 * to the clipboard. The two navigation buttons write to MutableState flags passed in from outside:
 * each closes this panel and opens the directory or diagnostics view. The caller owns those flags
 * and must react to their changes.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChatScreenInfoContent(
    private val state: AppState,
    private val clipboard: ClipboardManager,
    private val showConversationInfo: MutableState<Boolean>,
    private val showDirectory: MutableState<Boolean>,
    private val showDiagnostics: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The vertical scroll keeps every row reachable when the content is taller than its space,
        // and the children sit 12dp apart.
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Falls back to a fixed label when there is no session or the session has no title.
            Text(
                state.session?.title ?: "会话",
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 26.sp
            )
            // The click lambda is remembered with clipboard and state as keys, so it is rebuilt
            // only when one of them changes. With no session it copies an empty string.
            TextButton(remember(clipboard, state) { { clipboard.setText(AnnotatedString(state.session?.title ?: "")) } }) {
                Icon(Icons.Outlined.ContentCopy, null, Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text("复制标题")
            }
            Text("当前实例", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(state.instance?.name ?: "未选择实例", fontSize = 15.sp)
            Text("原生会话 ID", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // orEmpty shows a blank line instead of the text "null" when the session is missing.
            Text(state.session?.id.orEmpty())
            TextButton(remember(clipboard, state) { { clipboard.setText(AnnotatedString(state.session?.id ?: "")) } }) {
                Icon(Icons.Outlined.ContentCopy, null, Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text("复制会话 ID")
            }
            // Extra note about input-size limits, shown only when the session's model ID equals
            // this exact string.
            if (state.session?.model?.id == "gpt-syvitra/web-chat") {
                Text("网页输入硬上限24万字符（含工具目录），普通轮次超过12万字符触发恢复；不是Token窗口。")
            }
            Text("工作目录", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(state.session?.directory.orEmpty())
            Text("当前模型", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(state.session?.model?.label ?: "会话默认模型")
            // This remember has no keys, so the lambda is created once and keeps the first
            // MutableState references it received. Clearing the info flag before setting the
            // directory flag swaps one panel for the other.
            TextButton(remember {
                {
                    showConversationInfo.value = false
                    showDirectory.value = true
                }
            }) { Text("切换目录") }
            // Same pattern as the directory button, but it opens the diagnostics view.
            TextButton(remember {
                {
                    showConversationInfo.value = false
                    showDiagnostics.value = true
                }
            }) { Text("诊断工具") }
        }
    }
}
