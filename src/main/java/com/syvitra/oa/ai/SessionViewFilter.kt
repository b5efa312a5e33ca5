/*
 * Builds the controls for a session list: a row of view-selection buttons, a fixed hint for the
 * trash view, and a block that shows session identifiers with copy buttons. The caller owns the
 * selection state. SessionViewFilter only bolds the button equal to `selected` and reports taps
 * through onSelect, so the caller must pass the new value back in for the highlight to move.
 * SessionIdRow writes to the system clipboard, then calls onCopied with a message for the caller
 * to show.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SessionViewFilter(
    selected: SessionView,
    onSelect: (SessionView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The order of these pairs sets the left-to-right order of the buttons, and each SessionView
    // appears once, so at most one label is bold.
    val items = listOf(
        SessionView.ACTIVE to "活跃",
        SessionView.HISTORY to "历史",
        SessionView.ARCHIVED to "已归档",
        SessionView.ALL to "全部",
        SessionView.TRASH to "回收站",
    )
    // horizontalScroll lets the five buttons scroll sideways instead of being clipped when the
    // width is narrow.
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        items.forEach { (view, label) ->
            TextButton(onClick = { onSelect(view) }) {
                // A `selected` value missing from the list leaves every label at normal weight.
                Text(
                    label,
                    fontSize = 15.sp,
                    fontWeight = if (selected == view) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * A plain function rather than a composable, so it can be called outside composition.
 */
fun trashViewHint(): String = "回收后保留30天。恢复后保护90天；开始销毁后无法恢复。"

@Composable
fun SessionIdRow(
    sessionNo: Long,
    nativeSessionId: String,
    onCopied: (String) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The numbered row appears only when sessionNo is positive, so 0 or a negative value hides
        // it, while the ID row below always shows.
        if (sessionNo > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "OA #$sessionNo",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                )
                TextButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(sessionNo.toString()))
                        onCopied("已复制 OA 会话编号")
                    },
                ) {
                    Icon(Icons.Default.ContentCopy, contentDescription = null)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets a long ID shrink to one ellipsized line so the copy
            // button stays visible, without stretching short IDs.
            Text(
                text = "ID：$nativeSessionId",
                modifier = Modifier.weight(1f, fill = false),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Copies the full nativeSessionId, not the possibly truncated text shown beside it.
            TextButton(
                onClick = {
                    clipboard.setText(AnnotatedString(nativeSessionId))
                    onCopied("已复制会话 ID")
                },
            ) {
                Icon(Icons.Default.ContentCopy, contentDescription = null)
            }
        }
    }
}
