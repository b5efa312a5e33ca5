/*
 * Renders a card of the commands whose failed flag is set, with a count header and a clear button
 * that hands control to the caller's onClear. The filtered list is cached per commands value, and
 * a local expanded flag decides whether the list is cut to PREVIEW_LIMIT entries. Nothing is drawn
 * when no command has failed.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 失败命令提示卡片。只列出 [Command.failed] 的命令，标题优先用 promptText，
 * 其次 summary，都为空时显示“附件命令”。
 *
 * 最近 3 条直接展开显示，更早的收进「查看更多」按钮后面；展开后显示全部。
 */
@Composable
fun FailedCommandsPanel(
    commands: List<Command>,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The filter reruns only when the commands key changes; otherwise the cached list is reused
    // across recompositions.
    val failed = remember(commands) { commands.filter { it.failed } }
    // Not keyed on commands, so once set to true it stays true when the list changes, until this
    // composable leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Returning only after both remember calls keeps their slot order the same on every
    // recomposition.
    if (failed.isEmpty()) return
    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "最近失败（${failed.size}）",
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onClear) { Text("清空", fontSize = 15.sp) }
        }
        // take keeps the first entries in list order; with 5 failures and collapsed, indices 0 to
        // 2 are shown.
        val visible = if (expanded) failed else failed.take(PREVIEW_LIMIT)
        visible.forEach { cmd ->
            val title = cmd.promptText.ifBlank { cmd.summary }.ifBlank { "附件命令" }
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(title, fontSize = 15.sp, maxLines = 2)
                Text("失败", fontSize = 15.sp, color = MaterialTheme.colorScheme.error)
                // ifBlank also replaces a whitespace-only errorMessage with the retry hint.
                Text(
                    cmd.errorMessage.ifBlank { "上游未返回原因，请重试" },
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        // With exactly 3 failures this block never appears; once expanded, nothing collapses the
        // list again.
        if (failed.size > PREVIEW_LIMIT && !expanded) {
            Text("更早的失败记录已折叠。", fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick = { expanded = true }) { Text("查看更多", fontSize = 15.sp) }
        }
    }
}

private const val PREVIEW_LIMIT = 3
