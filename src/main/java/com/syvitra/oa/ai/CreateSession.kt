/*
 * Creates a session on the instance off the main thread, and only if the generation and sign-in
 * are still current does it put the session at the head of the list, report its id through onDone
 * and optionally assign it to a group. When creation fails, a pending create receipt for this
 * identity and instance decides the outcome. Without one, a model rejection clears the notice and
 * reloads the new-session model choices. With one, the notice asks the user to verify instead of
 * retrying. The receipt is cleared only after a full success, and creatingSession is reset on
 * every exit.
 */
package com.syvitra.oa.ai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * While a create receipt is still pending the POST may have gone through, so the user is
 * asked to verify the result instead of creating the session again.
 */
suspend fun AppViewModel.createSession(
    gen: Long,
    identity: Settings.AuthSnapshot,
    onDone: (String) -> Unit,
    targetGroup: String?,
    instance: Instance,
    agent: String,
    model: JSONObject?,
) {
    try {
        val response = withContext(Dispatchers.IO) {
            createSessionRequest(this@createSession, instance, agent, model, identity, targetGroup)
        }
        // A stale generation or a changed sign-in drops the result without touching state, while
        // the finally block still resets creatingSession.
        if (gen != generation.instance || !settings.isCurrent(identity)) return
        val session = Session.from(response)
        // An id without the "ses" prefix counts as an incomplete receipt, and throwing sends it to
        // the catch block, where a pending receipt yields the verify notice.
        if (!session.id.startsWith("ses")) {
            throw IllegalStateException("创建回执不完整，请先核对列表，不要重复创建")
        }
        // Any existing entry with the same id is removed first, so the session appears once, at
        // the front.
        state.value = state.value.copy(
            sessions = listOf(session) + state.value.sessions.filterNot { it.id == session.id },
        )
        onDone(session.id)
        if (!targetGroup.isNullOrBlank()) {
            val assignment = withContext(Dispatchers.IO) {
                assignSessionGroup(this@createSession, identity, instance, session, targetGroup)
            }
            if (gen != generation.instance || !settings.isCurrent(identity)) return
            // A failed group assignment only sets a notice, because the session already exists and
            // creating it again would duplicate it.
            assignment.onFailure {
                state.value = state.value.copy(
                    notice = "会话已创建，归组结果待核对；请刷新列表后手动归组，不要再次创建",
                )
            }
        }
        sessionCreateReceipts.clear(identity, instance.id)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it never shows up as a notice.
        throw error
    } catch (error: Exception) {
        if (gen != generation.instance || !settings.isCurrent(identity)) return
        if (sessionCreateReceipts.pending(identity, instance.id) == null &&
            isNewSessionModelRejected(error)
        ) {
            state.value = state.value.copy(
                notice = "",
            )
            readNewSessionModels(
                AppViewModel.NewModelScope(
                    instance.id,
                    gen,
                    identity,
                    targetGroup,
                ),
            )
        } else {
            val message = if (sessionCreateReceipts.pending(identity, instance.id) != null) {
                (error.message ?: "新建结果待确认") + "；请点核验新建结果，不要重复创建"
            } else {
                error.message ?: "新建未成功，请稍后再试"
            }
            state.value = state.value.copy(notice = message)
        }
    } finally {
        creatingSession = false
    }
}
