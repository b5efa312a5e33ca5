/*
 * Asks the server to move the session to the trash. If the generation and sign-in are still
 * current, it applies the confirmed trash generation and reloads the sessions. On failure, the
 * HTTP status decides what happens. Listed client errors drop the pending deletion and show the
 * server's message. Any other failure marks the deletion VERIFYING at the target's retention
 * generation, and nothing is retried.
 */
package com.syvitra.oa.ai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A rejected request drops the pending deletion; any other failure leaves it to be verified. */
suspend fun AppViewModel.deleteSession(
    gen: Long,
    identity: Settings.AuthSnapshot,
    target: Session,
    instance: Instance,
) {
    try {
        val response = withContext(Dispatchers.IO) {
            deleteSessionReceipt(identity, instance, target)
        }
        if (gen != generation.instance || !settings.isCurrent(identity)) return
        val confirmedGeneration = confirmedTrashGeneration(
            response,
            target.id,
            target.retentionGeneration,
        )
        applyConfirmedTrash(target.id, confirmedGeneration)
        loadSessions(true)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (gen != generation.instance || !settings.isCurrent(identity)) return
        // For example, a 404 OaException counts as advisory. A 500, or a non-OaException whose
        // status is null, does not, so that deletion is left to be verified.
        val advisory = (error as? OaException)?.status in setOf(400, 401, 403, 404, 409, 422)
        state.value = state.value.copy(
            sessionDeletions = if (advisory) {
                state.value.sessionDeletions - target.id
            } else {
                state.value.sessionDeletions +
                    (target.id to SessionDeletion(target.retentionGeneration, SessionDeletionPhase.VERIFYING))
            },
            notice = if (advisory) {
                "未移入回收站：${error.message}"
            } else {
                "删除结果待核验，未自动重试；请点核验删除结果"
            },
        )
    }
}
