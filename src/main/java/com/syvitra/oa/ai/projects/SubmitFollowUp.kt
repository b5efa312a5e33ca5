/*
 * Sends a write on the IO dispatcher, then clears the local pending record for a final outcome. If
 * the owner and subject are still current, it updates the UI state, then reads back and refreshes
 * on success.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.DirectAiLogin
import com.syvitra.oa.ai.OaException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 提交写请求；仅在服务端给出非待定状态的成功回执或确定性失败时结束本地待投记录，失败不会自动重投。
 */
internal suspend fun NativeProjectViewModel.submitFollowUp(
    owner: DirectAiLogin.Identity,
    readback: String,
    readbackMethod: String,
    scope: String,
    grant: NativeGrant,
    path: String,
    method: String,
    body: JSONObject,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching { client.call(grant, method, path, body) }
    }
    val failure = result.exceptionOrNull() as? OaException
    // Definite failures are a 409 on the listed paths or on any PUT, or a 400, 401, 403, 404, 413
    // or 422; a 409 on another POST keeps the record.
    val delivery = (
        failure?.status == 409 &&
            (path in setOf("/api/drive/manage", "/api/drive/folders", "/api/domain-operations/catalog",
                "/api/domain-operations/templates/save") || method == "PUT")
        ) || failure?.status in setOf(400, 401, 403, 404, 413, 422)
    // A success with a status other than unknown, pending or submitted ends the record, and so
    // does a non-object reply.
    if (result.isSuccess &&
        (result.getOrNull() as? JSONObject)?.optString("status") !in setOf("unknown", "pending", "submitted") ||
        delivery
    ) {
        runCatching { store.finish(grant.subject, scope) }
    }
    // Stops here if the owner changed or another subject is shown, so a late result cannot
    // overwrite the newer state.
    if (!current(owner) || state.value.subject != grant.subject) return
    state.value = state.value.copy(
        writing = false,
        error = result.exceptionOrNull()?.message?.let { "$it；不会自动重投" } ?: "",
        notice = if (result.isSuccess) "服务端回执已收到" else "",
        pending = store.pending(grant.subject),
    )
    if (result.isSuccess && readback.isNotBlank()) inspect(readback, readbackMethod)
    if (result.isSuccess) refreshInternal(false)
}
