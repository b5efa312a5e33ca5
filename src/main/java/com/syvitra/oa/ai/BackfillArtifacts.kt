/*
 * Pages through the artifact archive backfill for a session, making at most five requests and
 * reloading artifacts after each page, and stops early on a request failure, a stale generation,
 * an auth change or a blank next cursor.
 */
package com.syvitra.oa.ai

private suspend fun backfillArtifacts(
    gen: Long,
    model: AppViewModel,
    snapshot: Settings.AuthSnapshot,
    instance: Instance,
    session: Session,
) {
    try {
        var cursor: String? = null
        var failures = 0
        for (attempt in 0 until 5) {
            val result = runCatching {
                model.api.archiveBackfill(instance.id, session.id, cursor, snapshot)
            }
            // Checked after each request, so a result arriving after a session switch or auth
            // change is dropped.
            if (gen != model.generation.session || !model.settings.isCurrent(snapshot)) return
            if (result.isSuccess) {
                val response = result.getOrThrow()
                cursor = response.optString("next").takeIf { value -> value.isNotBlank() }
                failures += response.optInt("failed")
            }
            if (result.isFailure) {
                failures = -1
                model.updateState { it.copy(error = "会话产物归档失败") }
                return
            }
            model.loadArtifacts()
            if (cursor.isNullOrBlank()) break
        }
        // A positive failed count summed across pages shows a notice rather than an error.
        if (failures > 0) {
            model.updateState { it.copy(notice = "部分文件归档失败，系统将在稍后重试。") }
        }
    } finally {
        // Cleared on every exit, including the early returns.
        model.backfillRunning = false
    }
}
