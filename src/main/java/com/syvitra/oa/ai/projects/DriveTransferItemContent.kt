/*
 * Renders one transfer record inside a card column: it reads name and size from the JSON record,
 * maps the status code to a display label, and offers two actions unless the caller marks the
 * record terminal. Resume goes straight to the view model, while cancel is handed to the caller's
 * callback; both stay disabled while the shared transfer state reports busy.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Card content for one transfer record: name, size and status line, and resume/cancel actions while not terminal.
@Composable
internal fun ColumnScope.DriveTransferItemContent(
    record: JSONObject,
    status: String?,
    terminal: Boolean,
    model: DriveViewModel,
    onCancel: (JSONObject) -> Unit,
    state: MutableState<DriveTransferState>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = record.optString("name"),
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // optDouble yields NaN when "size" is absent or not numeric, and that value reaches
        // hostBytes unchanged.
        val size = hostBytes(record.optDouble("size"))
        // Only these four codes get their own label; null or any other status, such as
        // "uploading", falls to the else label.
        val statusText = when (status) {
            "completed" -> "已完成"
            "aborted" -> "已取消"
            "conflict" -> "文件版本冲突"
            "skipped" -> "已跳过同名文件"
            else -> "等待核对 / 继续上传"
        }
        Text(
            text = "$size · $statusText",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp
        )
        // The terminal flag, not status, decides whether the action row is shown at all.
        if (!terminal) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Reading state.value during composition means both buttons recompose and
                // re-enable once busy clears.
                TextButton(
                    onClick = { model.resume(record) },
                    enabled = !state.value.busy
                ) {
                    Text("继续")
                }
                TextButton(
                    onClick = { onCancel(record) },
                    enabled = !state.value.busy
                ) {
                    Text("取消")
                }
            }
        }
    }
}
