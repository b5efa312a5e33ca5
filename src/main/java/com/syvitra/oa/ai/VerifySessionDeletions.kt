/*
 * Checks pending session deletions against the instance's retention listing and applies the ones
 * the server confirms. The retention request runs on the IO dispatcher, and its result is
 * discarded if the instance generation or the signed-in identity changed during the call. Each
 * pending entry is matched by session id. A match counts only in trash state with a generation
 * above the one recorded at deletion.
 */
package com.syvitra.oa.ai

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.verifySessionDeletions(
    gen: Long,
    identity: Settings.AuthSnapshot,
    pending: Map<String, SessionDeletion>,
    instance: Instance
) {
    try {
        val retention = withContext(Dispatchers.IO) {
            api.callAs(identity, "GET", "/opencode-instances/${instance.id}/retention")
        }
        // Drop the result if the instance or the signed-in identity changed meanwhile.
        if (gen != generation.instance || !settings.isCurrent(identity)) return
        // A missing items array is treated as a failure and reported through the notice in the
        // catch block below.
        val items = retention.optJSONArray("items") ?: error("核验响应不完整")
        pending.forEach { (id, deletion) ->
            val trashGeneration = (0 until items.length()).map { items.getJSONObject(it) }
                .firstOrNull { it.optString("session_id") == id }
                ?.takeIf { it.optString("state") == "trash" && it.optLong("generation") > deletion.generation }
                ?.let { confirmedTrashGeneration(it, id, deletion.generation) }
            if (trashGeneration != null) applyConfirmedTrash(id, trashGeneration)
        }
        if (state.value.sessionDeletions.values.any { it.phase == SessionDeletionPhase.VERIFYING }) {
            state.value = state.value.copy(notice = "删除结果仍待确认，请稍后再次核验；不会重复提交")
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is not reported as a failed check.
        throw error
    } catch (error: Exception) {
        if (gen == generation.instance && settings.isCurrent(identity)) {
            state.value = state.value.copy(notice = "核验暂未完成：${error.message}；未重复提交删除")
        }
    } finally {
        // The verifying flag is cleared on every exit path, including cancellation.
        verifyingSessionDeletion = false
    }
}
