/*
 * Draws the Host server screen from a `HostState` snapshot and a set of hoisted state holders that
 * the caller owns. The header, status banners and login prompt come from `HostState` flags. Only a
 * connected state shows the search field, the group and layer pickers, and the body. The body is a
 * mindmap by default, or the `rows` list when `listMode` is true. User actions write straight into
 * the passed `MutableState` holders or call the callbacks, so the caller sees every change on its
 * next recomposition.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * `query`, `selected`, `progress`, `group`, `listMode` and `layer` are written here. `copied` is
 * only read and never cleared here. `rows` is used only in list mode, and `groups` only fills the
 * group menu.
 */
@Composable
fun HostScreenBody(
    state: HostState,
    query: MutableState<String>,
    selected: MutableState<String?>,
    rows: List<HostServer>,
    onRefresh: () -> Unit,
    progress: MutableState<Boolean>,
    copied: MutableState<String>,
    onLogin: () -> Unit,
    listMode: MutableState<Boolean>,
    group: MutableState<String>,
    groups: List<String>,
    layer: MutableIntState,
) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "Host 服务器",
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The subtitle shows the account name only when `state.connected` is true.
                // Otherwise it shows a fixed hint about the shared account.
                Text(
                    if (state.connected) "统一账户：${state.name}" else "与 AI、API 复用同一账户",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
            // This button only sets `progress` to true and calls nothing. Whatever reacts to that
            // flag lives with the caller, unlike the arrow button beside it.
            TextButton({ progress.value = true }) { Text("刷新") }
            // `onRefresh` can be invoked only while connected and not already loading, so repeated
            // taps during a load are ignored.
            IconButton(onRefresh, enabled = !state.loading && state.connected) { Text("↑") }
        }
        // One bar covers both the loading and the connecting phases.
        if (state.loading || state.connecting) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The general error and the operation-protection error are checked separately, so both can
        // appear stacked at once.
        if (state.error.isNotBlank()) Text(
            state.error,
            Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.error,
            fontSize = 14.sp,
        )
        if (state.operationProtectionError.isNotBlank()) Text(
            state.operationProtectionError,
            Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.error,
            fontSize = 14.sp,
        )
        if (state.notice.isNotBlank()) Text(state.notice, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), fontSize = 14.sp)
        if (copied.value.isNotBlank()) Text(copied.value, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), fontSize = 14.sp)
        // The login prompt takes priority over the connecting message. `needsConfirmation` reuses
        // the same login button and only changes the explanatory text.
        if (state.needsLogin || state.needsConfirmation) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    if (state.needsLogin) "请登录统一账户，随后自动连接各应用。" else "首次授权需要服务端确认；确认后继续复用当前账户。",
                    fontSize = 16.sp,
                )
                Button(onLogin, Modifier.padding(top = 12.dp).heightIn(min = 48.dp)) { Text("登录") }
            }
        } else if (state.connecting) {
            Text("正在使用当前统一账户连接 Host…", Modifier.padding(20.dp), fontSize = 15.sp)
        }
        // This check is independent of the prompt branch above, so the search and body depend only
        // on `state.connected`.
        if (state.connected) {
            OutlinedTextField(
                query.value,
                { query.value = it },
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                label = { Text("搜索") },
                leadingIcon = { Text("🔍") },
                singleLine = true,
            )
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Both menu-open flags are remembered inside the connected branch. They start
                // closed again whenever that branch leaves and re-enters composition.
                val groupMenuOpen = remember { mutableStateOf(false) }
                val layerMenuOpen = remember { mutableStateOf(false) }
                Box(contentAlignment = Alignment.TopStart) {
                    // A blank group, whether the current value or an entry in `groups`, is
                    // labelled with the "all" text. Picking it stores the blank string back into
                    // `group`.
                    TextButton(onClick = { groupMenuOpen.value = true }) { Text(group.value.ifBlank { "全部" }) }
                    DropdownMenu(expanded = groupMenuOpen.value, onDismissRequest = { groupMenuOpen.value = false }) {
                        groups.forEach {
                            DropdownMenuItem({ Text(it.ifBlank { "全部" }) }, onClick = {
                                group.value = it
                                groupMenuOpen.value = false
                            })
                        }
                    }
                }
                Box(contentAlignment = Alignment.TopStart) {
                    // The layer picker is disabled in list mode because `layer` is passed only to
                    // the mindmap.
                    TextButton(
                        onClick = { layerMenuOpen.value = true },
                        enabled = !listMode.value,
                    ) {
                        Text(layer.intValue.toString())
                    }
                    DropdownMenu(expanded = layerMenuOpen.value, onDismissRequest = { layerMenuOpen.value = false }) {
                        // `LayerMenuItems` receives both the layer holder and the menu's open
                        // flag.
                        LayerMenuItems(layer, layerMenuOpen)
                    }
                }
                Spacer(Modifier.weight(1f))
                // The button flips between the mindmap and the list. `group` and `query` are kept
                // across the switch.
                TextButton({ listMode.value = !listMode.value }) { Text("列表") }
            }
            if (!listMode.value) {
                // The mindmap gets the full `state.servers`, not `rows`, together with the current
                // group, query and layer. A tap reports a server id into `selected`, and the
                // trailing lambda supplies each server's backup summary from `state`.
                HostMindmap(
                    state.servers,
                    state.subject,
                    group.value,
                    query.value,
                    layer.intValue,
                    { selected.value = it },
                    Modifier.weight(1f),
                ) {
                    state.backupSummary(it)
                }
            } else {
                // The 84dp bottom padding leaves empty space after the last row.
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp, 8.dp, 12.dp, 84.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // An empty `rows` shows a single placeholder item instead of a blank list.
                    if (rows.isEmpty()) item { Text("暂无数据") }
                    // Rows are keyed by `id`, so ids must be unique within `rows`; duplicate keys
                    // make `LazyColumn` throw.
                    items(rows, key = { it.id }) {
                        HostServerItem(it, selected, state)
                    }
                }
            }
        }
    }
}
