/*
 * Compose building blocks for a domain-operations screen: a scrolling row of tab chips, a status
 * card for the selected tab, and an action picker shown in a bottom sheet. The tab ids chosen in
 * DomainSectionTabs are the same ids DomainLoadStatus maps to a data section, whose loading flag
 * and error it reads from DomainViewModel.state. Actions arrive as JSONObject entries read through
 * the keys id, label, group, description, target and mutating. The picker shows the current
 * action's label and reports a newly chosen id through onChange, leaving the stored selection to
 * the caller.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Renders one chip per option, and a chip is selected when value equals its id, so a value
 * matching no option leaves every chip unselected.
 */
@Composable
fun DomainSectionTabs(value: String, options: List<Pair<String, String>>, onChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The five known ids always get fixed Chinese labels and ignore the supplied label; any
        // other id shows the label from the pair.
        options.forEach { (id, label) ->
            FilterChip(
                selected = value == id,
                onClick = { onChange(id) },
                label = {
                    Text(
                        when (id) {
                            "single" -> "单项操作"
                            "combo" -> "组合任务"
                            "history" -> "任务记录"
                            "templates" -> "组合模板"
                            "availability" -> "查注册情况"
                            else -> label
                        }
                    )
                },
            )
        }
    }
}

@Composable
fun DomainLoadStatus(model: DomainViewModel, tab: String) {
    val state by model.state
    // Data section whose loading state and error belong to this tab
    val section = when (tab) {
        "history" -> "tasks"
        "templates" -> "templates"
        "availability" -> "availability"
        else -> "metadata"
    }
    // Loading is checked by membership in loadingSections and the error by lookup in
    // sectionErrors, both keyed by the mapped section rather than by the tab id.
    val loading = section in state.loadingSections
    val error = state.sectionErrors[section]
    // The card is hidden only when the section is idle, has no error and the tab is neither single
    // nor combo; for example, tab history with tasks idle and error-free draws nothing, while
    // single always shows at least the hint.
    if (!loading && error == null && tab !in setOf("single", "combo")) return
    // The error container colour is chosen from the error alone, so it stays even while the
    // loading branch is drawn.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (error != null) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Loading wins over an error: if both are set, only the progress bar and the loading
            // message appear.
            if (loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(
                    if (section in setOf("metadata", "availability")) "正在读取已授权的平台账号，无需重新登录" else "正在读取记录，其他功能可继续使用",
                    fontSize = 14.sp,
                )
            } else if (error != null) {
                Text(if (section in setOf("metadata", "availability")) "平台账号列表暂未读到" else "这部分内容暂未读到", fontWeight = FontWeight.Medium)
                Text(error, fontSize = 14.sp)
                // Retry passes model.refresh as the click handler.
                TextButton(model::refresh) { Text("重试") }
            } else if (tab in setOf("single", "combo")) {
                Text("先选择账号和操作，再预览确认。预览不会直接修改域名。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DomainActionPicker(action: String, actions: List<JSONObject>, onChange: (String) -> Unit) {
    // Whether the sheet is open is remembered across recompositions; the button only opens it, and
    // dismissing or picking closes it.
    var open by remember { mutableStateOf(false) }
    OutlinedButton({ open = true }, Modifier.fillMaxWidth()) {
        // An action id absent from the list, including an empty one, falls back to the placeholder
        // label.
        val label = actions.firstOrNull { it.optString("id") == action }?.optString("label") ?: "请选择操作"
        Text("操作：$label")
    }
    if (!open) return
    ModalBottomSheet({ open = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Text("选择域名操作", Modifier.padding(20.dp), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 540.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
            // groupBy keeps groups in order of first appearance, and actions without a group land
            // under the fallback heading.
            actions.groupBy { it.optString("group", "其他") }.forEach { (group, items) ->
                item {
                    Text(group, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
                // getString throws when an action has no id, and Lazy list keys must be unique
                // across all groups, so ids must be present and distinct.
                items(items, key = { it.getString("id") }) { item ->
                    val selected = item.optString("id") == action
                    // The target line is appended only when non-blank; the trailing tag marks
                    // mutating actions in the tertiary colour, and a click reports the id before
                    // closing the sheet.
                    ListItem(
                        headlineContent = { Text(item.optString("label"), fontWeight = FontWeight.Medium) },
                        supportingContent = { Text("${item.optString("description")}${item.optString("target").takeIf { it.isNotBlank() }?.let { "\n目标：$it" }.orEmpty()}", maxLines = 3, overflow = TextOverflow.Ellipsis) },
                        leadingContent = { Text(if (selected) "✓" else "○", fontWeight = FontWeight.SemiBold, color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant) },
                        trailingContent = { Text(if (item.optBoolean("mutating")) "修改类" else "只读", color = if (item.optBoolean("mutating")) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) },
                        modifier = Modifier.clickable { onChange(item.optString("id")); open = false },
                    )
                }
            }
        }
    }
}
