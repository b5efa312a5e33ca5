/*
 * Background job that polls the commands of each tracked session and hands them to
 * NativeNotifications, all under one captured auth snapshot. It ends early with success when no
 * cookie is set or either notification check is off. It also ends early once the snapshot stops
 * being current. A periodic run ends with success; a one-off run asks to be retried while any
 * tracked sessions remain.
 */
package com.syvitra.oa.ai

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Fetches the command list of each tracked session and hands it to the local-notification detector. */
class NotificationPollWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        val settings = Settings(applicationContext)
        val auth = settings.snapshot()
        if (auth.cookie.isNullOrBlank()) return Result.success()
        if (!NativeNotifications.enabled(applicationContext)) return Result.success()
        if (!NativeNotifications.isNotificationsEnabled(applicationContext)) {
            return Result.success()
        }
        val api = Api(settings)
        for (session in NativeNotifications.tracked(applicationContext, auth)) {
            // Checked before each request, so a snapshot that is no longer current ends the run
            // before another session is fetched.
            if (isStopped || !settings.isCurrent(auth)) {
                return Result.success()
            }
            try {
                val response = api.commands(session.instanceId, session.sessionId)
                // Checked again after the request, so commands fetched under an outdated snapshot
                // are dropped rather than observed.
                if (!settings.isCurrent(auth)) {
                    return Result.success()
                }
                val commands = (0 until response.length()).map { Command.from(response.getJSONObject(it)) }
                NativeNotifications.observeOwned(
                    applicationContext,
                    session.instanceId,
                    session.sessionId,
                    session.sessionTitle,
                    commands,
                    auth,
                )
            } catch (_: Exception) {
                // One failed session must not stop the later ones.
            }
        }
        // The tracked list is read again here rather than reused from the loop.
        return if (inputData.getBoolean("periodic", false) ||
            NativeNotifications.tracked(applicationContext, auth).isEmpty()
        ) {
            Result.success()
        } else {
            Result.retry()
        }
    }
}
