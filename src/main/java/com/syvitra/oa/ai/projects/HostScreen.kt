/*
 * Renders the Host list screen and the sheets and dialogs that hang off it, and holds small
 * formatters for status, percentages and SSH addresses. HostScreen derives the visible servers
 * from the search text and group chip, and each row opens a bottom sheet for that server. Every
 * sheet action first clears the selection and then sets exactly one overlay state (details,
 * checking, editing or mcp), so the sheet closes before the next dialog opens. Check and edit
 * requests go out through onCheck and onUpdateMetadata, and their progress comes back only through
 * the pendingOperations and operationResults maps in HostState. Nearly all local state is keyed on
 * state.subject, so changing subject resets it.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.Locale

/**
 * Maps a server to a user-facing status label, checked in a fixed order: disabled, never
 * collected, stale, then the reported status. A reading older than three minutes (180,000 ms)
 * counts as stale before the status is trusted. For example, checkedAt = now − 200,000 gives the
 * expired label even if status is "online".
 */
fun hostStatus(server: HostServer, now: Long = System.currentTimeMillis()): String =
    when {
        // Disabled servers report this label whatever their last reading was.
        !server.enabled -> "已停用"
        // A checkedAt of zero or below means no sample exists yet, so the status string is not
        // consulted.
        server.checkedAt <= 0L -> "尚未采集"
        // Staleness is measured against the injectable now, which lets callers and tests pin the
        // clock.
        now - server.checkedAt > 3 * 60_000L -> "状态已过期"
        // Only the exact strings "online" and "error" are recognised. Any other value falls
        // through to the unconfirmed label.
        server.status == "online" -> "在线"
        server.status == "error" -> "检测异常"
        else -> "状态未确认"
    }

/**
 * Formats to one decimal with a percent sign, e.g. 12.345 → "12.3%". Locale.CHINA keeps the
 * decimal separator a dot. Null yields the "not provided" label instead of a number.
 */
fun hostPercent(value: Double?): String =
    value?.let { String.format(Locale.CHINA, "%.1f%%", it) } ?: "未提供"

/**
 * Builds a copyable SSH target. With user "root", address "::1" and port 22 the result is
 * "root@[::1]:22". With a blank user the "user@" prefix is dropped, giving "[::1]:22".
 */
fun hostSshAddress(server: HostServer): String {
    // IPv6 literals need brackets before the port is appended
    val address = if (server.address.contains(':') && !server.address.startsWith('[')) {
        "[${server.address}]"
    } else {
        // Addresses without a colon, or already bracketed, are used unchanged.
        server.address
    }
    // A blank sshUser counts as absent, so whitespace-only users never produce a dangling "@".
    return server.sshUser.takeIf(String::isNotBlank)?.let { "$it@$address:${server.port}" }
        ?: "$address:${server.port}"
}

/**
 * Top-level Host screen. Its body, HostScreenBody, shows the servers as a list or a mind map filtered by
 * the search box and group menu, and every other overlay is
 * driven by nullable state set from the per-server sheet. onCheck and onSave return a request id,
 * or null when refused. Only the editor keeps it, as the request id used to match later results.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HostScreen(
    state: HostState,
    onRefresh: () -> Unit,
    onLogin: () -> Unit,
    onCheck: (HostServer) -> String? = { "" },
    onSave: (HostServer, JSONObject) -> String? = { _, _ -> "" },
) {
    // Keying on state.subject throws away the search, filter and selections whenever the subject
    // changes, so one subject's choices never leak into another's.
    val queryState = rememberSaveable(state.subject) { mutableStateOf("") }; val query by queryState
    val groupState = rememberSaveable(state.subject) { mutableStateOf("") }; val groupFilter by groupState
    val page = rememberSaveable(state.subject) { mutableIntStateOf(1) }
    val creating = rememberSaveable(state.subject) { mutableStateOf(false) }
    val selectedState = rememberSaveable(state.subject) { mutableStateOf<String?>(null) }; var selected by selectedState
    // Held with remember rather than rememberSaveable, so an open details dialog does not survive
    // activity recreation, while the sheet selection and MCP target do.
    var details by remember(state.subject) { mutableStateOf<String?>(null) }
    var mcp by rememberSaveable(state.subject) { mutableStateOf<String?>(null) }
    // Confirmation text for the last clipboard copy. It stays visible until the subject changes or
    // another copy replaces it.
    val copiedState = remember(state.subject) { mutableStateOf("") }; var copied by copiedState
    val clipboard = LocalClipboardManager.current
    // Both hold the whole HostServer snapshot rather than its id, so the dialog keeps showing the
    // values it was opened with even after a refresh replaces the list.
    var checking by remember(state.subject) { mutableStateOf<HostServer?>(null) }
    var editing by remember(state.subject) { mutableStateOf<HostServer?>(null) }
    // Not keyed on subject, unlike the other flags.
    val progressState = remember { mutableStateOf(false) }; var progress by progressState
    // Blank groups are shown under the "未分组" label, and distinct() keeps one chip per label in
    // first-seen order.
    val groupOptions = state.servers.map { it.group.ifBlank { "未分组" } }.distinct()
    // The chosen group label and the query go to hostMapNodes as they are, and matching is decided
    // there.
    val nodes = hostMapNodes(state.servers, groupFilter, query)
    // Only nodes whose kind is 0 contribute server ids. The set is then used to filter
    // state.servers, so rows keep the original server order rather than node order.
    val visibleIds = nodes.filter { it.kind == 0 }.map { it.serverId }.toSet()
    val visibleServers = state.servers.filter { it.id in visibleIds }

    // The body (list or mind map, picked by its own toggle) reads and writes the states above; the
    // sheets and dialogs below hang off them. A blank group means all groups.
    HostScreenBody(state, queryState, selectedState, visibleServers, onRefresh, progressState, copiedState, onLogin, creating, groupState, listOf("") + groupOptions, page)

    // The sheet is shown only while selected matches a current server id. Setting selected to
    // null, or the server disappearing, removes it.
    state.servers.firstOrNull { it.id == selected }?.let { detailServer ->
        ModalBottomSheet(
            onDismissRequest = { selected = null },
            sheetState = rememberModalBottomSheetState(true)
        ) {
            // The sheet content scrolls on its own, and navigationBarsPadding keeps the last
            // actions above the system navigation bar.
            Column(
                Modifier.fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(bottom = 16.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Host #${detailServer.number} · ${detailServer.name}",
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            hostStatus(detailServer),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                    }
                    IconButton(onClick = { selected = null }) {
                        Icon(Icons.Default.Close, contentDescription = "关闭")
                    }
                }

                // Clears the sheet selection first so the bottom sheet closes before the details
                // dialog opens.
                HostActionRow(
                    label = "查看资源详情",
                    icon = Icons.Default.Info,
                    onClick = {
                        selected = null
                        details = detailServer.id
                    }
                )

                // Checking is blocked while this server has a pending operation or while any
                // operation-protection error is set. The same rule guards editing here and in the
                // details dialog.
                HostActionRow(
                    label = "检测资源",
                    icon = Icons.Default.Refresh,
                    enabled = state.pendingOperations[detailServer.id] == null &&
                        state.operationProtectionError.isBlank(),
                    onClick = {
                        selected = null
                        checking = detailServer
                    }
                )

                // The edit entry is shown only when state.canManage allows it for this server. The
                // editor also receives the same check through writable.
                if (state.canManage(detailServer)) {
                    HostActionRow(
                        label = "编辑基本信息",
                        icon = Icons.Default.Edit,
                        enabled = state.pendingOperations[detailServer.id] == null &&
                            state.operationProtectionError.isBlank(),
                        onClick = {
                            selected = null
                            editing = detailServer
                        }
                    )
                }

                // The MCP entry is offered only to administrators. The panel below additionally
                // requires a live connection.
                if (state.administrator) {
                    HostActionRow(
                        label = "MCP 接入 / 导出配置",
                        icon = Icons.Default.FileDownload,
                        onClick = {
                            selected = null
                            mcp = detailServer.id
                        }
                    )
                }

                HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 4.dp))

                // Copies the formatted SSH target from hostSshAddress and shows a confirmation
                // line on the main screen once the sheet closes.
                HostActionRow(
                    label = "复制 SSH 地址",
                    icon = Icons.Default.ContentCopy,
                    onClick = {
                        clipboard.setText(AnnotatedString(hostSshAddress(detailServer)))
                        copied = "已复制 Host #${detailServer.number} SSH 地址"
                        selected = null
                    }
                )

                HostActionRow(
                    label = "复制 Host 编号",
                    icon = Icons.Default.Tag,
                    onClick = {
                        clipboard.setText(AnnotatedString(detailServer.number.toString()))
                        copied = "已复制 Host 编号"
                        selected = null
                    }
                )

                // Closes the sheet before refreshing, and stays disabled while a load is already
                // running.
                HostActionRow(
                    label = "刷新状态",
                    icon = Icons.Default.Sync,
                    enabled = !state.loading,
                    onClick = {
                        selected = null
                        onRefresh()
                    }
                )
            }
        }
    }

    // The panel opens only if the server still exists and the user is an administrator and
    // connected. Losing either condition hides it without clearing mcp.
    state.servers.firstOrNull { it.id == mcp }
        ?.takeIf { state.administrator && state.connected }
        ?.let { server ->
            key(state.subject, server.id) {
                // key(subject, id) gives the panel fresh internal state whenever the subject or
                // target server changes, instead of reusing state from the previous one.
                HostMcpPanel(server, state.subject) { mcp = null }
            }
        }

    // Per-server read-only view. The pending operation and last result are looked up by server id
    // on each recomposition, so they update live as HostState changes.
    state.servers.firstOrNull { it.id == details }?.let { server ->
        val pending = state.pendingOperations[server.id]
        val result = state.operationResults[server.id]
        AlertDialog(
            onDismissRequest = { details = null },
            confirmButton = {
                TextButton(onClick = { details = null }) { Text("关闭") }
            },
            title = { Text("${server.number} · ${server.name}", fontSize = 18.sp) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // quotaTime formats the collection timestamp next to the derived status label.
                    Text(hostStatus(server) + " · 采集于 " + quotaTime(server.checkedAt))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Opening the check or edit dialog from here leaves details set, so the
                        // details dialog is still shown underneath and comes back when the inner
                        // dialog closes.
                        FilledTonalButton(
                            onClick = { checking = server },
                            enabled = pending == null && state.operationProtectionError.isBlank()
                        ) { Text("检测") }
                        if (state.canManage(server)) {
                            OutlinedButton(
                                onClick = { editing = server },
                                enabled = pending == null && state.operationProtectionError.isBlank()
                            ) { Text("编辑") }
                        }
                    }
                    // Tells non-managers why no edit button is offered.
                    if (!state.canManage(server)) {
                        Text("基本信息仅创建者或管理员可修改。", fontSize = 13.sp)
                    }
                    // The message depends on whether the pending operation is still running or is
                    // an unconfirmed one that keeps protection in place. The refresh button lets
                    // the user pull the latest state to resolve it.
                    if (pending != null) {
                        Text(
                            if (pending.running) "操作处理中…关闭窗口不会撤销已提交操作。"
                            else "本机操作保护尚未解除，已阻止重复提交。",
                            color = MaterialTheme.colorScheme.primary
                        )
                        TextButton(onClick = onRefresh) { Text("刷新") }
                    }
                    // The last result for this server is shown in the error colour only when it
                    // did not succeed.
                    result?.let {
                        Text(
                            it.message,
                            color = if (it.succeeded) {
                                MaterialTheme.colorScheme.onSurface
                            } else {
                                MaterialTheme.colorScheme.error
                            }
                        )
                    }
                    // backupSummary derives the backup text from the whole state, and the full
                    // server list is passed along for cross-server sections.
                    HostDetailSections(server, state.servers, state.backupSummary(server))
                    Text("登记项目（${server.projects.size}）", fontWeight = FontWeight.Medium)
                    server.projects.forEach { project ->
                        Surface(
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.35f)
                        ) {
                            Text(project.name, Modifier.fillMaxWidth().padding(10.dp), fontSize = 13.sp)
                        }
                    }
                }
            }
        )
    }

    // Confirmation step before a check. The confirm button fires onCheck, ignores its returned
    // string and closes. The outcome surfaces later through pendingOperations and
    // operationResults.
    checking?.let { server ->
        AlertDialog(
            onDismissRequest = { checking = null },
            confirmButton = {
                TextButton(onClick = {
                    onCheck(server)
                    checking = null
                }) { Text("开始检测") }
            },
            dismissButton = {
                TextButton(onClick = { checking = null }) { Text("取消") }
            },
            title = { Text("检测 ${server.number} · ${server.name}") },
            text = { Text("确认检测该 Host 的资源状态？") }
        )
    }

    // The editor gets the current pending operation and result for this server on each
    // recomposition, while the server itself is the snapshot captured when editing began.
    editing?.let { server ->
        val pending = state.pendingOperations[server.id]
        val result = state.operationResults[server.id]
        HostMetadataEditor(
            server = server,
            operation = pending,
            result = result,
            writable = state.canManage(server) && state.operationProtectionError.isBlank(),
            onSubmit = { onSave(server, it) },
            onDismiss = { editing = null }
        )
    }

    // Static explanation that results appear only after a refresh.
    if (progress) {
        AlertDialog(
            onDismissRequest = { progress = false },
            confirmButton = {
                TextButton(onClick = { progress = false }) { Text("知道了") }
            },
            title = { Text("操作进度") },
            text = { Text("操作结果会在刷新后同步显示。") }
        )
    }
}

/**
 * Full-width tappable row used in the sheet. heightIn keeps at least a 56dp touch target. When
 * disabled, clicks are ignored and the icon and text are drawn dimmed at half alpha.
 */
@Composable
private fun HostActionRow(
    label: String,
    icon: ImageVector,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (enabled) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            }
        )
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (enabled) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            },
            fontSize = 16.sp
        )
    }
}

/**
 * Edit dialog for a server's name, group, region and notes. Fields start from the server snapshot
 * and are sent as one JSON object through onSubmit. The id it returns is kept so later results can
 * be matched to this submission.
 */
@Composable
private fun HostMetadataEditor(
    server: HostServer,
    operation: HostPendingOperation?,
    result: HostActionResult?,
    writable: Boolean,
    onSubmit: (JSONObject) -> String?,
    onDismiss: () -> Unit
) {
    // The initial values are captured once per server id, so field edits are not overwritten when
    // the parent recomposes with a newer server object.
    val serverState = remember(server.id) { server }
    var name by remember { mutableStateOf(serverState.name) }
    var group by remember { mutableStateOf(serverState.group) }
    var region by remember { mutableStateOf(serverState.region) }
    var description by remember { mutableStateOf(serverState.notes) }
    // Id returned by onSubmit for the last save. It stays null until the user saves, so results
    // from earlier requests are neither shown nor acted on.
    var request by remember { mutableStateOf<String?>(null) }
    var localError by remember { mutableStateOf("") }

    // Runs whenever the incoming result's requestId changes. The dialog closes itself only for a
    // successful result whose id equals the one onSubmit returned. For example, submitting returns
    // "r1", a success for "r1" dismisses, while a failure or a result for "r0" leaves it open.
    LaunchedEffect(result?.requestId) {
        if (result != null && request != null && result.requestId == request && result.succeeded) {
            onDismiss()
        }
    }

    // Limits use String.length, which counts UTF-16 units. Name must be 1–60, group and region at
    // most 30, notes at most 1000. A blank or 61-unit name disables saving.
    val valid = name.isNotBlank() && name.length <= 60 && group.length <= 30 &&
        region.length <= 30 && description.length <= 1000

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑基本信息 · ${server.number}") },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // isError mirrors the same bounds used for valid, so the highlighted field matches
                // why Save is disabled.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("名称") },
                    supportingText = { Text("最多 60 个字符") },
                    isError = name.isBlank() || name.length > 60,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = group,
                    onValueChange = { group = it },
                    label = { Text("分组") },
                    isError = group.length > 30,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = region,
                    onValueChange = { region = it },
                    label = { Text("地区") },
                    isError = region.length > 30,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("备注") },
                    isError = description.length > 1000,
                    modifier = Modifier.fillMaxWidth()
                )
                // Only the four fields below are sent, so SSH credentials, port and host ownership
                // are never part of the payload.
                Text(
                    "只保存本次修改的基本信息，不修改 SSH 凭据、端口或宿主归属。",
                    fontSize = 13.sp
                )
                // While an operation is pending, Save stays disabled, and the text tells whether
                // it is still running or awaiting a receipt.
                if (operation != null) {
                    Text(
                        if (operation.running) "正在保存，请勿重复提交…"
                        else "保存回执未确认，已保留操作保护，请先核对当前状态。"
                    )
                }
                // Failure text is shown only for the result of this dialog's own request, not for
                // results left over from other requests on the same server.
                if (result != null && result.requestId == request && !result.succeeded) {
                    Text(result.message, color = MaterialTheme.colorScheme.error)
                }
                localError.takeIf(String::isNotBlank)?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = writable && operation == null && valid,
                onClick = {
                    request = onSubmit(
                        JSONObject()
                            .put("name", name)
                            .put("group_name", group)
                            .put("region", region)
                            .put("notes", description)
                    )
                    localError = if (request == null) "保存请求未被接受，请稍后重试。" else ""
                }
            ) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // The dismiss label changes to "关闭" while an operation is pending, because closing
                // then does not cancel the submitted save.
                Text(if (operation != null) "关闭" else "取消")
            }
        }
    )
}
