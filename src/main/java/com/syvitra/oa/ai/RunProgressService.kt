/*
 * Shows a silent foreground notification with the live character count of an AI run while the app
 * is in the background. The companion's startIfRunning reads MainActivity's view-model state and
 * starts the service with instance, session, title and an initial count as extras. onStartCommand
 * posts the notification, then one coroutine polls the live-text endpoint every 2 s, merging each
 * reply into a LiveStream, and reads the command list every 10 s, redrawing the notification until
 * the stream is done, nothing is underway, 30 minutes pass or the login changes. stop and
 * setEnabled(false) end it from outside, and onDestroy cancels the polling scope.
 */
package com.syvitra.oa.ai

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The "run in progress" notification while the app is in the background: "Claude 正在生成 · N 字",
 * silent, ending when the run ends, when the app comes back (stop) or after 30 minutes.
 */
class RunProgressService : Service() {
    companion object {
        private const val PREFS = "run-progress"
        private const val CHANNEL = "run-progress"
        private const val NOTIFICATION_ID = 0x52554e
        /**
         * Ceiling for one polling loop: 30 × 60 × 1000 = 1,800,000 ms, counted from the latest
         * onStartCommand.
         */
        private const val LIMIT_MS = 30 * 60 * 1000L

        /**
         * Defaults to true, so the notification is on until setEnabled(false) has been stored.
         */
        fun isEnabled(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true)

        fun setEnabled(ctx: Context, value: Boolean) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", value).apply()
            // Turning the setting off also ends a notification that is already showing.
            if (!value) stop(ctx)
        }

        /** Starts the service when the AI project's current session has a run underway. */
        fun startIfRunning(ctx: Context) {
            // Three switches must all be on: this service's own preference plus the two
            // NativeNotifications checks.
            if (!isEnabled(ctx) || !NativeNotifications.isNotificationsEnabled(ctx) || !NativeNotifications.enabled(ctx)) return
            // This only works when ctx is MainActivity; any other context, or a missing instance
            // or session, returns without starting.
            val state = (ctx as? MainActivity)?.viewModel?.state?.value ?: return
            val instance = state.instance ?: return
            val session = state.session ?: return
            // A run counts as underway while a send is in flight or any command passes
            // NativeNotifications.underway.
            if (!state.sending && state.commands.none(NativeNotifications::underway)) return
            // The starting count comes only from a live stream of this same session that is not
            // done; otherwise it is 0.
            val characters = state.liveStream?.takeIf { it.sessionId == session.id && !it.done }?.text?.length ?: 0
            val intent = Intent(ctx, RunProgressService::class.java)
                .putExtra("instance_id", instance.id)
                .putExtra("session_id", session.id)
                .putExtra("title", session.title)
                .putExtra("characters", characters)
            // Any exception from starting the service is swallowed, so a refused start just means
            // no notification.
            runCatching { ContextCompat.startForegroundService(ctx, intent) }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, RunProgressService::class.java))
        }
    }

    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so a later onStartCommand can
     * still launch a new loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing extras become 0 and empty strings, which the check below treats as invalid.
        val instanceId = intent?.getIntExtra("instance_id", 0) ?: 0
        val sessionId = intent?.getStringExtra("session_id").orEmpty()
        val title = intent?.getStringExtra("title").orEmpty()
        // Low importance with no sound keeps the repeated updates silent.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "后台实时进度", NotificationManager.IMPORTANCE_LOW).apply { setSound(null, null) }
        )
        val settings = Settings(this)
        // The login is captured once; the loop ends as soon as settings no longer match it, and
        // the tap intent carries its key.
        val identity = settings.snapshot()
        // startForeground comes before the validity check, so a started service is put in the
        // foreground even when it then stops at once.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(instanceId, sessionId, title, identity.key, intent?.getIntExtra("characters", 0) ?: 0),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        if (instanceId <= 0 || sessionId.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeat start cancels the previous loop, so only one poller updates the notification.
        scope.coroutineContext.cancelChildren()
        scope.launch {
            val api = Api(settings)
            val started = System.currentTimeMillis()
            var stream: LiveStream? = null
            var lastCommands = 0L
            while (isActive && System.currentTimeMillis() - started < LIMIT_MS && settings.isCurrent(identity)) {
                val live = runCatching {
                    api.callAs(identity, "GET", "/opencode-instances/$instanceId/live-text?session_id=${URLEncoder.encode(sessionId, "UTF-8")}")
                }.getOrNull()
                // merge folds each reply into the previous stream; a failed request passes null.
                stream = LiveStream.merge(stream, live?.optJSONObject("live_text"), sessionId)
                // A finished stream ends the loop without another redraw.
                if (stream?.done == true) break
                // The command list is read every 10 s: the run is over once nothing is underway.
                if (System.currentTimeMillis() - lastCommands >= 10_000L) {
                    // lastCommands starts at 0, so the first pass always reads the command list;
                    // after that it is read once 10,000 ms have passed.
                    lastCommands = System.currentTimeMillis()
                    val commands = runCatching { api.commands(instanceId, sessionId, identity) }.getOrNull()
                    // A failed read gives null and polling goes on; only a successful list with
                    // nothing underway ends the run.
                    if (commands != null && (0 until commands.length()).none { NativeNotifications.underway(Command.from(commands.getJSONObject(it))) }) break
                }
                // If notifications are switched off mid-run, polling continues but the
                // notification is no longer redrawn.
                if (NativeNotifications.enabled(this@RunProgressService)) {
                    runCatching {
                        NotificationManagerCompat.from(this@RunProgressService)
                            .notify(NOTIFICATION_ID, notification(instanceId, sessionId, title, identity.key, stream?.text?.length ?: 0))
                    }
                }
                delay(2_000)
            }
            // Reached on every loop exit, including the 30-minute limit and a login change.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT makes every rebuild replace the extras of
     * one shared PendingIntent, so a tap opens MainActivity on the latest session and login key.
     */
    private fun notification(instanceId: Int, sessionId: String, title: String, identity: String, characters: Int) =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Claude 正在生成 · $characters 字")
            .setContentText(title.ifBlank { "AI 会话" })
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, NOTIFICATION_ID,
                    Intent(this, MainActivity::class.java)
                        .putExtra("instance_id", instanceId)
                        .putExtra("session_id", sessionId)
                        .putExtra("notification_identity", identity)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            )
            .build()

    /**
     * Cancelling the scope stops the polling loop when the service is stopped from outside.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
