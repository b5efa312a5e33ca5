/*
 * Draws the header row for one session group, plus an optional row of status labels beneath it.
 * The wide toggle button calls onToggle, and its arrow glyph and spoken state follow
 * group.collapsed. The caller owns the collapsed flag and the counts, so this composable only
 * renders them and forwards clicks. The create and more-actions buttons appear only when their
 * callbacks are non-null.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.ExperimentalLayoutApi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The opt-in is needed for FlowRow, which Compose marks as an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SessionGroupHeader(
    group: SessionGroup,
    count: Int,
    todoCount: Int = 0,
    pausedCount: Int = 0,
    running: Boolean = false,
    unread: Boolean = false,
    enabled: Boolean = true,
    onToggle: () -> Unit,
    onCreate: ((SessionGroup) -> Unit)? = null,
    onMore: (() -> Unit)? = null,
) {
    // These colors are read only by the status labels in the lower row.
    val colors = sessionListColors()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the toggle all width left after the fixed 48dp action buttons, and
            // heightIn keeps a minimum 48dp touch target.
            TextButton(
                onClick = onToggle,
                enabled = enabled,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .semantics(mergeDescendants = false) {
                        // The spoken label joins the group name and session count, and
                        // stateDescription tells screen readers whether the group is collapsed or
                        // expanded.
                        contentDescription = "${group.name}，$count 个会话"
                        stateDescription = if (group.collapsed) "已收起" else "已展开"
                    },
            ) {
                Text(
                    if (group.collapsed) "▸" else "▾",
                    fontSize = 16.sp,
                    softWrap = false,
                    maxLines = 1,
                )
                Spacer(Modifier.width(6.dp))
                // Inside the button's row, weight(1f) lets a long name shrink and ellipsize, so
                // the count suffix after it stays visible.
                Text(
                    text = group.name,
                    modifier = Modifier.weight(1f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                Text(
                    " · $count",
                    fontSize = 16.sp,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            // Without onCreate no button is composed, so the toggle's weight takes the freed
            // width.
            if (onCreate != null) {
                SessionGroupCreateButton(group = group, onCreate = onCreate)
            }
            if (onMore != null) {
                // The fixed 48dp size matches the toggle's minimum height, so the row stays the
                // same height.
                IconButton(
                    onClick = onMore,
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(Icons.Default.MoreVert, "管理分组 ${group.name}")
                }
            }
        }
        if (todoCount > 0 || pausedCount > 0 || running || unread) {
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (todoCount > 0) SessionTodoBadge(count = todoCount)
                // The visible text omits the number, and pausedCount reaches users only through
                // the spoken description.
                if (pausedCount > 0) Text(
                    text = "队列暂停",
                    color = colors.warningText,
                    fontSize = 14.sp,
                    lineHeight = 24.sp,
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        contentDescription = "本组队列已暂停，$pausedCount 条待发任务"
                    },
                )
                if (running) Text(
                    text = "执行中",
                    color = colors.infoText,
                    fontSize = 14.sp,
                    lineHeight = 24.sp,
                )
                if (unread) Text(
                    text = "完成未读",
                    color = colors.successText,
                    fontSize = 14.sp,
                    lineHeight = 24.sp,
                )
            }
        }
    }
}
