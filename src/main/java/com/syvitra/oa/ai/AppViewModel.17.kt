package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var settings: Settings
    internal lateinit var api: Api
    private lateinit var state: MutableState<AppState>
    @Volatile private var queueControlEpoch = 0L
    private lateinit var generation: SessionSync.Generation

    fun saveEditableCommand(command: Command, text: String, files: List<CommandFile>, model: ModelChoice?) {
        // Only one queue edit may run at a time, and only a still-queued command can be edited.
        // The state is set busy before the launch below, so a second tap is rejected here.
        if (state.value.queueBusy || !command.queued || state.value.readOnly()) return
        val session = generation.session
        val snapshot = settings.snapshot()
        queueControlEpoch += 1L
        state.value = state.value.copy(queueBusy = true)
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // Files are uploaded first so the write can refer to their paths. If the upload
                // throws, the command write never runs and the original command stays as it was.
                val paths = api.upload(files)
                api.command(command.id, CommandWriteRequest(text, paths, model?.codex(), model?.claude()))
            }
            // Results that arrive after the session generation or the settings have changed are
            // dropped, so they cannot overwrite state that belongs to another session.
            if (session != generation.session || !settings.isCurrent(snapshot)) return@launch
            val payload = result.getOrNull()
            if (payload != null) {
                updateState { it.copy(queueBusy = false) }
                loadCommands()
            } else {
                updateState {
                    it.copy(queueBusy = false, notice = result.exceptionOrNull()?.message ?: "保存失败，原指令未修改")
                }
            }
        }
    }

    fun cancelCommand(command: Command) {
        val generationSnapshot = generation.session
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val snapshot = settings.snapshot()
        if (!command.queued && !command.canWithdraw) return
        viewModelScope.launch(Dispatchers.IO) {
            // A failed cancel call does not prove the command is still queued, because the server
            // may have applied it before the error reached the client.
            val cancel = runCatching { api.cancelCommand(command.id) }
            cancel.onSuccess {
                if (generationSnapshot != generation.session) return@launch
                updateState { it.copy(notice = "命令已撤回，不会发送到会话") }
                loadCommands()
            }.onFailure { error ->
                if (generationSnapshot != generation.session) return@launch
                // Without a client request id there is no receipt to check, so the outcome is left
                // unconfirmed.
                val receipt = if (command.clientRequestId.isBlank()) null else runCatching {
                    api.commandReceipt(instance.id, session.id, command.clientRequestId)
                        .optJSONObject("command")
                }.getOrNull()
                if (generationSnapshot != generation.session || !settings.isCurrent(snapshot)) return@launch
                // Only a receipt with status "cancelled" clears the error. Any other receipt, or
                // no receipt at all, leaves the error in place, and the command is never re-sent
                // automatically.
                val cancelled = receipt?.optString("status") == "cancelled"
                updateState {
                    it.copy(
                        error = if (cancelled) "" else "撤回结果待确认：${error.message}；不会自动重发",
                        notice = if (cancelled) "已核验原命令撤回" else it.notice,
                    )
                }
                loadCommands()
            }
        }
    }

    fun dismissFailure() {
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val generationSnapshot = generation.session
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.dismissFailure(instance.id, session.id) }.onSuccess {
                if (generationSnapshot != generation.session) return@launch
                // A count of zero keeps the existing notice rather than reporting that nothing was
                // cleared.
                val dismissed = it.optInt("dismissed")
                updateState { current ->
                    current.copy(
                        notice = if (dismissed > 0) "已清理 $dismissed 条历史失败记录" else current.notice,
                    )
                }
                loadCommands()
            }.onFailure { throwable ->
                if (generationSnapshot != generation.session) return@launch
                updateState { it.copy(error = throwable.message ?: "操作失败") }
            }
        }
    }

    fun setSessionRetention(session: Session, action: String) {
        val instance = state.value.instance ?: return
        val sessionSnapshot = generation.session
        val snapshot = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // Any action other than "retain" is treated as unretain.
                if (action == "retain") api.retainSession(instance.id, session.id)
                else api.unretainSession(instance.id, session.id)
            }
            result.onSuccess {
                if (sessionSnapshot != generation.session || !settings.isCurrent(snapshot)) return@launch
                updateState { it.copy(notice = if (action == "retain") "会话已保留，超过保留上限时不会被旧策略自动清理" else "会话保留已取消") }
                load()
            }.onFailure { throwable ->
                if (sessionSnapshot != generation.session || !settings.isCurrent(snapshot)) return@launch
                updateState { it.copy(notice = throwable.message ?: "操作失败") }
            }
        }
    }

    private lateinit var sessionDirectoryCell: MutableState<SessionDirectoryState>
    var sessionDirectory: SessionDirectoryState
        get() = sessionDirectoryCell.value
        private set(value) { sessionDirectoryCell.value = value }

    fun moveSessionDirectory(path: String) {
        if (state.value.instance == null) return
        val session = state.value.session ?: return
        // Only one move may be in flight or awaiting confirmation, so a pending path blocks a new
        // move until verification clears it.
        if (sessionDirectory.busy || sessionDirectory.pending.isNotBlank()) return

        val sessionSnapshot = generation.session
        val snapshot = settings.snapshot()
        sessionDirectory = SessionDirectoryState(busy = true)
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { api.moveSessionDirectory(session.id, path) }
            if (sessionSnapshot != generation.session || !settings.isCurrent(snapshot)) return@launch
            result.onSuccess { blocker ->
                if (blocker != null) {
                    sessionDirectory = sessionDirectory.copy(
                        busy = false,
                        pending = "",
                        notice = blocker,
                    )
                } else {
                    sessionDirectory = SessionDirectoryState(pending = path, busy = false, notice = "等待移动完成")
                    verifySessionDirectory(path)
                }
            }.onFailure {
                // The outcome of a failed call is unknown, so the path is kept as pending and
                // checked instead of being moved again.
                sessionDirectory = sessionDirectory.copy(
                    pending = path,
                    busy = false,
                    notice = "移动结果待确认：${it.message}；系统不会自动重复移动",
                )
                verifySessionDirectory(path)
            }
        }
    }

    fun verifySessionDirectory(path: String = sessionDirectory.pending) {
        val session = state.value.session ?: return
        // A blank path means no move is pending.
        if (path.isBlank()) return
        val sessionSnapshot = generation.session
        val snapshot = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { api.sessionDirectory(session.id) }
            if (sessionSnapshot != generation.session || !settings.isCurrent(snapshot)) return@launch
            result.onSuccess {
                // The pending state is cleared only once the reported directory equals the
                // requested path exactly.
                if (it == path) {
                    sessionDirectory = SessionDirectoryState(notice = "当前群工作目录已生效")
                    load()
                } else {
                    sessionDirectory = SessionDirectoryState(
                        pending = sessionDirectory.pending,
                        busy = false,
                        notice = "等待桥端目录匹配：当前 $it；系统不会自动重复移动",
                    )
                }
            }.onFailure {
                sessionDirectory = sessionDirectory.copy(
                    busy = false,
                    notice = "读取目录失败：${it.message}",
                )
            }
        }
    }

    private lateinit var transportEngineCell: MutableState<List<TransportSample>>
    private lateinit var transportBridgeCell: MutableState<List<TransportSample>>
    private lateinit var nativeMcpCell: MutableState<NativeMcpStatus>

    var transportEngine: List<TransportSample>
        get() = transportEngineCell.value
        private set(value) { transportEngineCell.value = value }
    var transportBridge: List<TransportSample>
        get() = transportBridgeCell.value
        private set(value) { transportBridgeCell.value = value }
    var nativeMcp: NativeMcpStatus
        get() = nativeMcpCell.value
        private set(value) { nativeMcpCell.value = value }

    fun readTransportDiagnostics() {
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val sessionSnapshot = generation.session
        val snapshot = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                val t = api.transport(instance.id, session.id)
                fun parse(key: String): List<TransportSample> {
                    val array = t.optJSONArray(key) ?: return emptyList()
                    // Entries that are not objects are skipped, and a missing key yields an empty
                    // list. For example, [{"t":5,"rtt":12.5}, 3] gives one sample (5, 12.5f).
                    return (0 until array.length()).map { array.optJSONObject(it) }
                        .filterNotNull()
                        .map { item -> TransportSample(item.optLong("t"), item.optDouble("rtt").toFloat()) }
                }
                Triple(parse("engine_rtt"), parse("bridge_rtt"), t.optJSONObject("mcp"))
            }
            result.onSuccess { (engine, bridge, mcp) ->
                if (sessionSnapshot != generation.session || !settings.isCurrent(snapshot)) return@onSuccess
                transportEngine = engine
                transportBridge = bridge
                val unread = mcp?.optJSONObject("unread")
                val diagnosticsEvidence = mcp?.optJSONObject("diagnostics_evidence")
                // Ages are null when the key is absent, JSON null or negative, rather than
                // optLong's default of 0. The unread count is null unless it is above zero. The
                // upload age falls back to diagnostics_evidence.age_ms when last_upload_age_ms is
                // missing.
                nativeMcp = NativeMcpStatus(
                    configured = mcp?.optBoolean("configured") == true,
                    passed = mcp?.optBoolean("passed") == true,
                    ageMs = mcp?.takeIf { !it.isNull("age_ms") }?.optLong("age_ms")?.takeIf { it >= 0 },
                    evidenceText = if (mcp == null) "MCP：暂无体检记录" else "MCP：${if (mcp.optBoolean("passed")) "体检通过" else mcp.optString("detail", "体检结果待确认")}",
                    previewVisible = mcp?.optJSONObject("preview")?.optBoolean("present") == true,
                    unreadCount = unread?.takeIf { !it.isNull("count") }?.optInt("count")?.takeIf { it > 0 },
                    unreadAgeMs = unread?.takeIf { !it.isNull("oldest_age_ms") }?.optLong("oldest_age_ms")?.takeIf { it >= 0 },
                    uploadPressure = uploadPressureText(mcp),
                    uploadAgeMs = mcp?.takeIf { !it.isNull("last_upload_age_ms") }?.optLong("last_upload_age_ms")?.takeIf { it >= 0 }
                        ?: diagnosticsEvidence?.takeIf { !it.isNull("age_ms") }?.optLong("age_ms")?.takeIf { it >= 0 },
                )
            }
        }
    }

    // Reads the native MCP status for the session and hands it to onResult with a detail line.
    fun readNativeMcpStatus(sessionId: String, onResult: (NativeMcpStatus, String) -> Unit) {
        val sessionSnapshot = generation.session
        val snapshot = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            val outcome = runCatching {
                val report = api.retakeMcpSelfCheck(sessionId)
                // The status is taken from the self-check item "native_mcp_bridge" when present.
                // Otherwise it comes from the status endpoint, and if that call also fails, a
                // default NativeMcpStatus is used.
                val nativeMcp = report.optJSONArray("items")?.parseObjects()?.firstOrNull {
                    it.optString("id") == "native_mcp_bridge"
                }
                val status = nativeMcp?.toNativeMcpStatus() ?: runCatching { api.nativeMcpStatus(sessionId) }
                    .getOrDefault(NativeMcpStatus())
                val detail = report.optString("summary").ifBlank { "已重新体检" }
                status to detail
            }
            outcome.onSuccess { (status, detail) ->
                if (sessionSnapshot != generation.session || !settings.isCurrent(snapshot)) return@launch
                nativeMcp = status
                onResult(status, detail)
            }.onFailure { error ->
                if (sessionSnapshot != generation.session || !settings.isCurrent(snapshot)) return@launch
                // When the self-check fails, the last known status is reported along with the
                // error, and it is not replaced.
                onResult(nativeMcp, error.message ?: "读取 MCP 状态失败")
            }
        }
    }
}
