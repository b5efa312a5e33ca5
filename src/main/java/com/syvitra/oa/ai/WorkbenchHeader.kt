/*
 * Draws the top app bar of the AI workbench. It shows the current instance name and a connection
 * status line on the left, and notes, search and settings buttons on the right. The caller
 * supplies every value and handles every action through callbacks, so the composable keeps no
 * state and recomposes whenever its inputs change. A tap on the left side calls onInstance.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns online, runningCount and syncing; all three only choose the status text, its
 * colour and whether the spinner appears.
 */
@Composable
fun WorkbenchHeader(
    instanceName: String,
    online: Boolean,
    runningCount: Int,
    syncing: Boolean,
    onInstance: () -> Unit,
    onNotes: () -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    onExtra: (() -> Unit)? = null,
) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        // Status-bar insets are applied before the horizontal padding, so the bar starts below the
        // system status bar and keeps at least 64dp of content height.
        Row(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 8.dp).heightIn(min = 64.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight of 1f makes this column take the width the three 48dp buttons leave over.
            // Because clickable comes before padding, the whole padded area responds to taps, and
            // the semantics label describes it as switching instance.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button, onClick = onInstance)
                    .padding(start = 8.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)
                    .semantics { contentDescription = "切换实例" },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight and single-line ellipsis keep the drop-down arrow visible even
                    // when a long instance name is cut short.
                    Text(
                        instanceName,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 20.sp,
                        lineHeight = 28.sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    Icon(Icons.Default.ArrowDropDown, contentDescription = null, Modifier.size(20.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Offline status wins over the running count. With online false and
                    // runningCount 3 this shows offline, with online true and runningCount 3 it
                    // shows running 3, and with runningCount 0 it shows connected.
                    val statusText = when {
                        !online -> "离线"
                        runningCount > 0 -> "运行 $runningCount"
                        else -> "已连接"
                    }
                    // The primary colour is used only when the running branch above was chosen;
                    // the offline and connected texts use onSurfaceVariant.
                    Text(
                        statusText,
                        color = if (runningCount > 0 && online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // A 12dp spinner with its own accessibility label appears only while syncing
                    // is true.
                    if (syncing) {
                        CircularProgressIndicator(Modifier.size(12.dp).semantics { contentDescription = "后台同步中" }, strokeWidth = 1.5.dp)
                    }
                }
            }
            // Each action button is fixed at 48dp, so the three buttons together always take 144dp
            // of the row.
            IconButton(onClick = onNotes, modifier = Modifier.size(48.dp)) { Icon(Icons.AutoMirrored.Filled.Notes, contentDescription = "笔记") }
            IconButton(onClick = onSearch, modifier = Modifier.size(48.dp)) { Icon(Icons.Default.Search, contentDescription = "搜索") }
            IconButton(onClick = onSettings, modifier = Modifier.size(48.dp)) { Icon(Icons.Default.Settings, contentDescription = "设置") }
        }
    }
}
