/*
 * Fetches one session's transport diagnostics and stores its engine and bridge sample series on
 * the view model.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取会话的传输诊断，并在主线程更新 engine / bridge 采样；代次或身份已变化时丢弃结果，失败时不做处理。
 */
internal suspend fun AppViewModel.runTransportDiagnostics(
    gen: Long,
    identity: Settings.AuthSnapshot,
    instance: Instance,
    session: Session,
) {
    val result = runCatching { api.sessionDiagnostics(instance.id, session.id, identity) }
    if (gen != generation.session || !settings.isCurrent(identity)) return
    result.onSuccess { report ->
            val diagnostics = report.optJSONObject("transport")
        // Both fields are written together in one main-thread block, and only after the staleness
        // check has passed.
        withContext(Dispatchers.Main) {
            transportEngine = TransportDiagnostics.parseSamples(diagnostics?.optJSONArray("engine"))
            transportBridge = TransportDiagnostics.parseSamples(diagnostics?.optJSONArray("bridge"))
        }
    }
}
