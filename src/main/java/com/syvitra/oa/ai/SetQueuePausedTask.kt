/*
 * Optionally pauses or resumes a session's command queue, then refetches its commands and hands
 * both outcomes to applyQueuePause on the main thread.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.setQueuePausedTask(
    checking: Boolean,
    target: Boolean,
    instance: Instance,
    session: Session,
    identity: Settings.AuthSnapshot,
    gen: Long,
    epoch: Long
) {
    var actionError: Throwable? = null
    // With checking set, no pause or resume call is made and only the commands are refreshed.
    if (!checking) {
        actionError = runCatching {
            if (target) api.pauseQueue(instance.id, session.id, identity)
            else api.resumeQueue(instance.id, session.id, identity)
        }.exceptionOrNull()
    }
    val result = runCatching { api.commands(instance.id, session.id, identity) }
    withContext(Dispatchers.Main) {
        applyQueuePause(gen, identity, epoch, result, actionError, target)
    }
}
