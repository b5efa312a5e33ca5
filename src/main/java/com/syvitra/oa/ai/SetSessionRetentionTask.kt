/*
 * Sends a retention action for a session, then shows a notice or error and reloads the session
 * list, unless the session generation or auth identity changed in the meantime.
 */
package com.syvitra.oa.ai

internal suspend fun AppViewModel.setSessionRetentionTask(
    gen: Long,
    identity: Settings.AuthSnapshot,
    instance: Instance,
    session: Session,
    action: String
) {
    val result = runCatching { api.retention(instance.id, session.id, action, session.retentionGeneration) }
    if (gen != generation.session || !settings.isCurrent(identity)) return
    result.onSuccess {
        if (gen != generation.session) return
        updateState { it.copy(notice = when (action) {
            "keep" -> "已设为长期保留"
            "unkeep" -> "已取消长期保留"
            "restore" -> "已恢复会话（保护90天）"
            else -> "会话状态已更新"
        }) }
        loadSessions()
    }.onFailure { error ->
        if (gen != generation.session) return
        // Without an exception message a fixed fallback error text is shown, and the list is
        // reloaded either way.
        updateState { it.copy(error = error.message ?: "会话状态更新待核验，请刷新后查看") }
        loadSessions()
    }
}
