/*
 * Draws the main screen of a cloud-drive browser with Jetpack Compose: a top bar, section chips,
 * connection and error notices, a path ribbon, a sortable list of file rows, and bottom overlays
 * for selection actions, adding files and transfer progress. Nearly all screen state lives in
 * MutableState holders owned by the caller; this class reads them to decide what to show and
 * writes them from click handlers, so changes trigger recomposition in whoever owns them. Loading
 * and retrying go through DriveViewModel.refresh, while login, downloads, sort options, adding
 * files and per-row menus are only signalled through the caller's states and callbacks.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CompareArrows
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/**
 * Wraps the drive screen's state and callbacks so the screen can be drawn by calling the instance.
 * The MutableState parameters are shared with the caller and are both read and written here. rows
 * is the already filtered and sorted list that is shown, all is handed only to the path ribbon,
 * and selectedRows feeds the action bar. Plain values such as rows, selectedRows and canWrite are
 * fixed for the life of an instance.
 */
internal class DriveScreenBody(
    private val section: MutableState<String>,
    private val query: MutableState<String>,
    private val all: List<JSONObject>,
    private val parent: MutableState<String>,
    private val selected: MutableState<Set<String>>,
    private val model: DriveViewModel,
    private val rows: List<JSONObject>,
    private val searching: MutableState<Boolean>,
    private val kind: MutableState<String>,
    private val state: MutableState<NativeProjectState>,
    private val onLogin: () -> Unit,
    private val options: MutableState<Boolean>,
    private val sort: MutableState<String>,
    private val listState: LazyListState,
    private val cancel: MutableState<JSONObject?>,
    private val more: MutableState<JSONObject?>,
    private val add: MutableState<Boolean>,
    private val targets: MutableState<List<JSONObject>>,
    private val selectedRows: List<JSONObject>,
    private val canWrite: Boolean,
    private val onDownload: (JSONObject) -> Unit,
    private val action: MutableState<String>,
    private val name: MutableState<String>,
    private val transfer: MutableState<DriveTransferState>
) {
    /**
     * Being an operator invoke, the instance is drawn as body(). The outer Box stacks the column
     * with bottom-anchored overlays, and later children are drawn above earlier ones.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // AppBar → kind chips → path → list → FAB.
        Box {
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 12.dp, vertical = 0.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The close button appears only in selection mode and empties the selection,
                    // which also returns the bar to its normal title and icons.
                    if (selected.value.isNotEmpty()) {
                        IconButton(onClick = { selected.value = emptySet() }) { Text("×") }
                    }
                    // The weight pushes the remaining buttons to the right edge. The title becomes
                    // a count of selected items whenever the selection is not empty.
                    Text(
                        if (selected.value.isNotEmpty()) "已选 ${selected.value.size} 项" else "示例云存储",
                        Modifier.weight(1f),
                        fontSize = 23.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // If any visible row is unselected, every row in rows is selected; otherwise
                    // the selection is cleared. With rows a, b, c and {a} selected, one tap gives
                    // {a, b, c} and a second tap gives the empty set. Because the result is built
                    // only from rows, ids selected outside the current filter are dropped.
                    if (selected.value.isNotEmpty()) {
                        // Toggles all ↔ none from the top bar.
                        TextButton(onClick = {
                            selected.value =
                                if (rows.any { it.optString("id") !in selected.value })
                                    rows.map { it.getString("id") }.toSet()
                                else emptySet()
                        }) { Text("全选") }
                    }
                    // Search and the transfers toggle appear only outside selection mode, so the
                    // bar never shows both sets of actions.
                    if (selected.value.isEmpty()) {
                        // Closing search also clears the query, so hiding the field never leaves a
                        // filter applied.
                        IconButton(onClick = { searching.value = !searching.value; if (!searching.value) query.value = "" }) {
                            Icon(Icons.Outlined.Search, "搜索", tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(24.dp))
                        }
                        // This button flips between the transfers and files sections and always
                        // clears the selection. None of the chips below is keyed to transfers, so
                        // none of them is highlighted while it is open.
                        IconButton(onClick = { section.value = if (section.value == "transfers") "files" else "transfers"; selected.value = emptySet() }) {
                            Icon(Icons.AutoMirrored.Outlined.CompareArrows, "传输列表", tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(24.dp))
                        }
                    }
                }
                // The field writes straight into query. Its trailing close button both clears the
                // text and hides the field.
                if (searching.value) {
                    OutlinedTextField(
                        query.value,
                        { query.value = it },
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        placeholder = { Text("搜索文件") },
                        leadingIcon = { Icon(Icons.Outlined.Search, null) },
                        trailingIcon = {
                            IconButton({ query.value = ""; searching.value = false }) { Icon(Icons.Outlined.Close, "关闭") }
                        },
                        singleLine = true
                    )
                }

                // Compact kind chips in a single horizontal-scroll row.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip switches section and resets selection, query and kind to "all", so
                    // a filter from one section never carries into another.
                    listOf(
                        "files" to "文件",
                        "recent" to "最近",
                        "star" to "收藏",
                        "trash" to "回收站"
                    ).forEach { (key, label) ->
                        FilterChip(
                            selected = section.value == key,
                            onClick = { section.value = key; selected.value = emptySet(); query.value = ""; kind.value = "all" },
                            label = { Text(label) }
                        )
                    }
                }

                // Connecting / auto-login state with a login or retry action.
                if (!state.value.connected) {
                    // Shown only while not connected. It holds a progress bar during connecting, a
                    // login button when needsLogin is set, or a retry button that is hidden while
                    // a load is already running.
                    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // While not connecting, a non-blank error replaces the default message.
                        Text(if (state.value.connecting) "正在沿用 App 登录…" else state.value.error.ifBlank { "正在自动连接网盘" })
                        if (state.value.connecting) LinearProgressIndicator(Modifier.fillMaxWidth())
                        if (state.value.needsLogin) Button(onLogin) { Text("重新登录") } else if (!state.value.loading) TextButton({ model.refresh() }) { Text("重试") }
                    }
                }
                // The error banner needs a connected state, because while disconnected the same
                // error text is already shown in the connecting block above.
                if (state.value.error.isNotBlank() && state.value.connected) Surface(Modifier.fillMaxWidth().padding(12.dp), RoundedCornerShape(12.dp), MaterialTheme.colorScheme.errorContainer) { Text(state.value.error) }
                // Path ribbon (files only).
                if (section.value == "files") DrivePath(all, parent.value) { path -> parent.value = path; section.value = "files"; query.value = ""; selected.value = emptySet() }
                // Row count + sort menu.
                if (section.value != "transfers") {
                    // The count line reads rows.size, so it reflects search and sorting. The sort
                    // button only sets options, and the menu itself is drawn elsewhere.
                    Row(
                        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            (if (query.value.isNotBlank()) "搜索结果 · ${rows.size}" else "${rows.size}") + " 项",
                            Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                        TextButton(onClick = { options.value = true }) { Text("排序: ${sort.value}") }
                    }
                }
                // The pull indicator is tied to connected so the first load during connecting
                // shows only the linear progress bar, not the refresh spinner as well.
                val refreshing = state.value.loading && state.value.connected
                // The weight gives the list all height left under the header rows.
                PullToRefreshBox(
                    refreshing,
                    { model.refresh() },
                    Modifier.weight(1f)
                ) {
                    // The caller owns listState, so the scroll position persists across
                    // recompositions of this body.
                    LazyColumn(Modifier.fillMaxSize(), state = listState) {
                        // Selection mode is on whenever any id is selected. Rows are matched by
                        // optString("id").
                        items(rows) { item ->
                            DriveRow(
                                item,
                                selectionMode = selected.value.isNotEmpty(),
                                selected = selected.value.contains(item.optString("id")),
                                onToggleSelect = { id -> selected.value = if (selected.value.contains(id)) selected.value - id else selected.value + id },
                                onOpen = {
                                    val id = it.optString("id")
                                    if (selected.value.isNotEmpty()) {
                                        // While anything is selected, tapping a row toggles it
                                        // instead of opening it, exactly like onToggleSelect.
                                        selected.value = if (selected.value.contains(id)) selected.value - id else selected.value + id
                                    } else if (isFolder(it)) {
                                        // Outside selection mode, only folders react to a tap:
                                        // parent moves to the folder's path and the query is
                                        // cleared. Opening a file is not handled here.
                                        parent.value = folderPathOf(it)
                                        query.value = ""
                                    }
                                },
                                onMore = { more.value = it }
                            )
                        }
                        // The empty placeholder is added only when rows is empty; the trailing
                        // spacer is always added.
                        if (rows.isEmpty()) {
                            item {
                                Column(
                                    Modifier.fillMaxWidth().padding(32.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // Because loading is checked first, an empty list during a
                                    // load reads as loading, not as an empty folder.
                                    Text(if (state.value.loading) "正在加载…" else "暂无文件", fontWeight = FontWeight.Medium)
                                    // The upload shortcut sets the same add flag as the floating
                                    // button, and only in the files section.
                                    if (section.value == "files") TextButton({ add.value = true }) { Text("上传文件") }
                                }
                            }
                        }
                        // The 56 dp spacer leaves room for the bottom overlays.
                        item {
                            // Bottom clearance so the last row stays clear of the FAB.
                            Spacer(Modifier.height(56.dp))
                        }
                    }
                }
            }
            // The selection bar and the add button exclude each other. The 72 dp start padding
            // keeps the bar off the left edge.
            if (selected.value.isNotEmpty()) {
                // Contextual action bar while rows are selected.
                Surface(
                    Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                        .padding(start = 72.dp, top = 0.dp, end = 12.dp, bottom = 12.dp),
                    RoundedCornerShape(20.dp),
                    tonalElevation = 6.dp,
                    shadowElevation = 4.dp
                ) {
                    // The bar may replace the selection with a new id set or open the more menu
                    // for one row. Its download callback sends each chosen row to onDownload in
                    // order.
                    DriveSelectionBar(
                        selectedRows,
                        canWrite,
                        { ids -> selected.value = ids },
                        { row -> more.value = row }
                    ) { downloads ->
                        downloads.forEach(onDownload)
                        // The selection is cleared only after every download has been handed off,
                        // which leaves selection mode.
                        selected.value = emptySet()
                    }
                }
            } else if (section.value == "files" && state.value.connected) {
                // The add button only sets add, and it appears only in the files section while
                // connected with nothing selected.
                FloatingActionButton(
                    onClick = { add.value = true },
                    modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(20.dp),
                    containerColor = MaterialTheme.colorScheme.primary
                ) { Icon(Icons.Outlined.Add, "添加") }
            }
            // Running-transfer notice shown outside the transfers tab; tap → transfers.
            if (transfer.value.busy && section.value != "transfers" && selected.value.isEmpty()) {
                // The notice is hidden while rows are selected because the action bar takes the
                // same bottom area. The 88 dp end padding leaves room for the floating button, and
                // tapping the notice opens the transfers section.
                Surface(
                    onClick = { section.value = "transfers" },
                    modifier = Modifier.align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(start = 76.dp, top = 0.dp, end = 88.dp, bottom = 18.dp),
                    shape = RoundedCornerShape(16.dp),
                    tonalElevation = 4.dp
                ) { Text("传输队列进行中…", Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) }
            }
        }
    }
}
