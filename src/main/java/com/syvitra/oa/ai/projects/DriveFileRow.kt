/*
 * Renders one file or folder entry, read from a JSONObject, as a clickable list row. The caller
 * owns all state: `selected` and `selectionMode` come in as plain values, and every interaction
 * goes back out through the `onOpen`, `onMore` and `onToggleSelect` callbacks. Fields are read
 * with org.json's opt* getters, so missing keys fall back to defaults rather than throwing.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The opt-in is needed because `combinedClickable` is marked experimental in the foundation
 * library.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DriveFileRow(
    row: JSONObject,
    selected: Boolean,
    onOpen: () -> Unit,
    onMore: () -> Unit,
    onToggleSelect: () -> Unit,
    selectionMode: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onOpen,
                onLongClick = onToggleSelect,
            )
            .padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox ignores the new checked value and only calls `onToggleSelect`, so the
        // caller stays the single owner of `selected`.
        if (selectionMode) {
            Checkbox(checked = selected, onCheckedChange = { onToggleSelect() })
        } else {
            DriveFileIcon(row)
        }
        Column(
            Modifier
                .weight(1f)
                .padding(start = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    row.optString("name"),
                    fontSize = 16.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // `optBoolean` returns false for a missing key, so the star shows only when the
                // key is present and true.
                if (row.optBoolean("starred")) {
                    Icon(
                        Icons.Default.Star,
                        contentDescription = "已收藏",
                        tint = Color(0xFFE8AD36),
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
            // Meta line: file count for folders, size otherwise, plus the update date.
            val sizeText = if (row.optString("kind") == "folder") {
                // A folder with no `folder_stats` object shows the plain folder label. If the
                // stats object lacks `files`, `optInt` yields 0 and the row shows a count of 0.
                row.optJSONObject("folder_stats")
                    ?.let { "${it.optInt("files")} 个文件" }
                    ?: "文件夹"
            } else {
                // `size` is read as a double, so a missing key passes NaN to `hostBytes`.
                hostBytes(row.optDouble("size"))
            }
            // A missing `updated_at` reads as 0. The separator is added only when `driveDate`
            // returns non-blank text.
            val dateText = driveDate(row.optLong("updated_at"))
            Text(
                "$sizeText${if (dateText.isBlank()) "" else " · $dateText"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
            // Objects that are neither ready nor trashed get a hint to check the transfer tasks.
            val status = row.optString("status")
            // A row with no `status` key reads as "", which is not in the set, so the hint is
            // shown.
            if (!setOf("ready", "trashed").contains(status)) {
                Text(
                    "状态待核对，请到传输任务查看",
                    color = MaterialTheme.colorScheme.tertiary,
                    fontSize = 14.sp,
                )
            }
        }
        // This button is a separate click target from the row body, so it calls `onMore` without
        // triggering `onOpen`.
        IconButton(onClick = onMore) {
            Icon(Icons.Default.MoreVert, contentDescription = "更多")
        }
    }
}
