/*
 * Renders two Compose panels: one for moving a session to an employee workspace directory and one
 * for link diagnostics, plus a helper that checks a session JSON against a requested directory.
 * The directory panel filters the employee list by a local search query and sends the chosen path
 * out through onMove. While a target is pending, it shows that target with a button wired to
 * onVerify. SessionDirectoryState supplies the busy, pending and error values that lock the list.
 * The diagnostics panel lists recent transport samples and loads native MCP status on demand
 * through a callback.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * True only when both the top-level id equals sessionId and location.directory equals target.
 * optString yields an empty string for a missing id. A missing location object yields null, which
 * never equals a String, so {"id":"s1"} with target "/a" gives false.
 */
fun sessionDirectoryConfirmed(session: JSONObject, sessionId: String, target: String) =
    session.optString("id") == sessionId &&
        session.optJSONObject("location")?.optString("directory") == target

@Composable
fun SessionDirectoryPanel(
    sessionId: String?,
    currentDirectory: String,
    isAdmin: Boolean,
    canEdit: Boolean,
    employees: List<EmployeeWorkspace>,
    onMove: (String) -> Unit,
    onVerify: () -> Unit,
    state: SessionDirectoryState
) {
    // The query is local UI state, so it resets whenever the panel leaves composition.
    var query by remember { mutableStateOf("") }
    // Recomputed only when employees, currentDirectory or query change. A blank query keeps every
    // entry; otherwise name or path must contain it, ignoring case.
    val filtered = remember(employees, currentDirectory, query) {
        val base = employees.filter {
            query.isBlank() || it.name.contains(query, ignoreCase = true) ||
                    it.path.contains(query, ignoreCase = true)
        }
        // Keep the current directory selectable even when it is not an employee workspace
        if (currentDirectory.isNotBlank() && base.none { it.path == currentDirectory }) {
            // Prepended so the current directory is always listed first. Its button stays disabled
            // because its path equals currentDirectory, and it is only added when no workspace
            // already has that path, which keeps list keys unique.
            listOf(EmployeeWorkspace("当前目录", currentDirectory)) + base
        } else base
    }
    // Any one of these conditions disables every move button, so a new move cannot start while the
    // state is busy or a pending target is still unconfirmed.
    val disabled = !isAdmin || sessionId.isNullOrBlank() || !canEdit || state.busy ||
            state.pending.isNotBlank()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text(
            if (isAdmin) "选择员工目录，调整当前会话归属" else "仅管理员和企划部可修改会话目录",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp
        )
        if (state.pending.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("待确认目录：${state.pending}", Modifier.weight(1f), fontSize = 15.sp)
                // Enablement here depends only on busy, not on admin or edit rights, so the
                // pending target can be rechecked whenever no request is running.
                TextButton(onClick = onVerify, enabled = !state.busy) { Text("重新确认") }
            }
        }
        state.error.takeIf { it.isNotBlank() }?.let { NoticeCard(it, true) }
        OutlinedTextField(
            query,
            { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("搜索员工或目录") },
            singleLine = true
        )
        // The height cap makes the list scroll inside the panel. Paths serve as item keys and must
        // be unique within the filtered list.
        LazyColumn(Modifier.heightIn(max = 260.dp)) {
            items(filtered, key = { it.path }) { item ->
                TextButton(
                    { onMove(item.path) },
                    enabled = !disabled && item.path != currentDirectory,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                ) {
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(item.name, fontSize = 15.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                        Text(item.path, fontSize = 15.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

@Composable
fun TransportDiagnosticsPanel(
    sessionId: String?,
    connectorSamples: List<TransportSample>,
    bridgeSamples: List<TransportSample>,
    onRead: (String, (NativeMcpStatus?, String) -> Unit) -> Unit,
) {
    var loading by remember { mutableStateOf(false) }
    var nativeStatus by remember { mutableStateOf<NativeMcpStatus?>(null) }
    var error by remember { mutableStateOf("") }
    val context = LocalContext.current

    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text("点击读取诊断获取近期链路样本。耗时单位：毫秒。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
        // Both sample groups use the same layout, and each shows at most its first six samples in
        // the order given.
        listOf("连接器 → OpenCode" to connectorSamples, "OA → SSH 工作桥" to bridgeSamples).forEach { (title, samples) ->
            Text(title, Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            if (samples.isEmpty()) Text("暂无样本，等待实际请求及连接器心跳后重新读取。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
            samples.take(6).forEach { sample ->
                Text(
                    buildString {
                        append(sample.operation)
                        append(" · ")
                        append(sample.durationMs)
                        append(" ms")
                        sample.queueMs?.let { append(" · 等待 ").append(it) }
                        sample.connectMs?.let { append(" · 建连 ").append(it) }
                        if (sample.connectionReused) append(" · 连接复用")
                        append(" · ").append(sample.errorCode.ifBlank { "成功" })
                        if (sample.status.isNotBlank()) append("（${sample.status}）")
                    }, fontSize = 15.sp
                )
                Text(
                    "${sample.at} · 收 ${sample.responseBytes} B / 发 ${sample.requestBytes} B · 诊断ID ${sample.traceId}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp
                )
            }
        }
        Text("原生 MCP 状态", Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        TextButton({
            // This repeats the enabled check so a read cannot start twice or run without a session
            // id.
            if (!loading && !sessionId.isNullOrBlank()) {
                loading = true; error = ""
                // The reader reports back with the status (null on failure) and a message.
                onRead(sessionId) { status, message ->
                    if (status != null) nativeStatus = status
                    error = if (status == null) message else ""
                    loading = false
                }
            }
        }, enabled = !loading && !sessionId.isNullOrBlank()) {
            Text(if (loading) "读取原生 MCP 状态…" else "读取原生 MCP 状态", fontSize = 15.sp)
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
        nativeStatus?.let { status ->
            Text("${status.directory} · ${status.observedAt}", fontSize = 15.sp)
            Text(status.scope, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
            if (status.items.isEmpty()) Text("当前目录未配置原生 MCP 服务；OA 插件工具不在此列表中。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
            // Each item is destructured into a name and a state, and one line is printed per item.
            status.items.forEach { (name, state) -> Text("$name：$state", fontSize = 15.sp) }
            // Only the truncated flag on the status decides whether this note appears.
            if (status.truncated) Text("仅展示前100项。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
        }
    }
}
