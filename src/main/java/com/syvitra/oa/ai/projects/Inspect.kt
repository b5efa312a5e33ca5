/*
 * Fetches one task path and, if the request is still current, stores it as the selection or shows
 * the error.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.DirectAiLogin

internal suspend fun NativeProjectViewModel.inspect(
    gen: Long,
    revision: Long,
    owner: DirectAiLogin.Identity,
    grant: NativeGrant,
    method: String,
    path: String,
) {
    val result = inspectFetch(grant, method, path)
    // Discards a late reply once a newer generation, selection or login has replaced this request.
    if (gen != generation || revision != selectionRevision || !current(owner)) return
    result.onSuccess {
        reconcileTaskReceipt(grant.subject, path, it)
        state.value = state.value.copy(error = "", selected = it, selectedPath = path, pending = store.pending(grant.subject))
    }.onFailure { state.value = state.value.copy(error = it.message ?: "原任务暂不可读") }
}
