/*
 * Fetches a session's native MCP status and passes the parsed status, or a failure, to the
 * caller's callback.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取会话的原生 MCP 状态；代次或身份已变化时丢弃结果，否则在主线程回报成功或失败。
 */
internal suspend fun AppViewModel.runNativeMcpStatus(
    gen: Long,
    identity: Settings.AuthSnapshot,
    sessionId: String,
    onResult: (NativeMcpStatus?, String) -> Unit,
) {
    // runCatching turns any thrown error into a failure result, so the staleness check below still
    // runs before either outcome is reported.
    val result = runCatching { api.nativeMcpStatus(sessionId, identity) }
    if (gen != generation.session || !settings.isCurrent(identity)) return
    result
        .onSuccess { mcp ->
                val status = TransportDiagnostics.parseMcp(mcp)
            withContext(Dispatchers.Main) { AppViewModelReadNativeMcpStatusResult(this@runNativeMcpStatus, status, onResult).run() }
        }
        .onFailure { withContext(Dispatchers.Main) { AppViewModelReadNativeMcpStatusFailure(onResult).run() } }
}
