package com.syvitra.oa.ai

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local notifications of finished AI commands. A session is tracked while one of its commands is
 * underway; when a command seen underway has finished (and the server does not report it seen),
 * one notification is posted whose tap opens that session in MainActivity.
 */
object NativeNotifications {
    const val CHANNEL = "command-finished"
    private const val PREFS = "native-notifications"
    private const val PERIODIC_WORK = "notification-poll"
    private const val FOLLOW_WORK = "notification-poll-now"
    private val terminalOutcomes = setOf("succeeded", "failed", "cancelled")

    /** A session watched for finished commands, under the identity key it was seen with. */
    class TrackedSession(
        val instanceId: Int,
        val sessionId: String,
        val sessionTitle: String,
        val identity: String,
        val underway: Set<Int>,
    )

    /** Running or queued, with no terminal outcome yet. */
    internal fun underway(command: Command): Boolean =
        (command.status == "running" || command.queued) && command.engineOutcome !in terminalOutcomes

    private fun finished(command: Command): Boolean =
        command.status in setOf("done", "failed", "cancelled") || command.engineOutcome in terminalOutcomes

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun createChannel(ctx: Context) {
        val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "AI 任务完成", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /** Whether the system lets this app post notifications (permission and app switch). */
    fun enabled(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /** The app's own master switch. */
    fun isNotificationsEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", true)

    fun setNotificationsEnabled(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean("enabled", value).apply()
        if (value) ensureScheduled(ctx) else {
            workManager(ctx).cancelUniqueWork(PERIODIC_WORK)
            workManager(ctx).cancelUniqueWork(FOLLOW_WORK)
            NotificationManagerCompat.from(ctx).cancelAll()
        }
    }

    fun openSystemNotificationSettings(ctx: Context) {
        createChannel(ctx)
        runCatching {
            ctx.startActivity(
                Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                    .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, CHANNEL)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Schedules the periodic poll of tracked sessions. */
    fun ensureScheduled(ctx: Context) {
        createChannel(ctx)
        if (!isNotificationsEnabled(ctx)) return
        val request = PeriodicWorkRequestBuilder<NotificationPollWorker>(15, TimeUnit.MINUTES)
            .setConstraints(networkConstraint())
            .setInputData(workDataOf("periodic" to true))
            .build()
        workManager(ctx).enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** The manifest's start-up provider initialises WorkManager; a host that runs no providers gets it here. */
    @Synchronized
    private fun workManager(ctx: Context): WorkManager = try {
        WorkManager.getInstance(ctx)
    } catch (_: IllegalStateException) {
        WorkManager.initialize(ctx.applicationContext, Configuration.Builder().build())
        WorkManager.getInstance(ctx)
    }

    private fun networkConstraint() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** A one-off poll that retries (30 s steps) while any session is tracked. */
    private fun scheduleFollowUp(ctx: Context) {
        val request = OneTimeWorkRequestBuilder<NotificationPollWorker>()
            .setConstraints(networkConstraint())
            .setInitialDelay(30, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .setInputData(workDataOf("periodic" to false))
            .build()
        workManager(ctx).enqueueUniqueWork(FOLLOW_WORK, ExistingWorkPolicy.KEEP, request)
    }

    @Synchronized
    fun tracked(ctx: Context, auth: Settings.AuthSnapshot): List<TrackedSession> =
        load(ctx).filter { it.identity == auth.key }

    /**
     * Compares the commands of one session with those seen underway before: each that has since
     * finished gives a notification. The session stays tracked while any command is underway.
     */
    @Synchronized
    fun observeOwned(
        ctx: Context,
        instanceId: Int,
        sessionId: String,
        title: String,
        commands: List<Command>,
        auth: Settings.AuthSnapshot,
    ) {
        val all = load(ctx)
        val previous = all.firstOrNull { it.identity == auth.key && it.instanceId == instanceId && it.sessionId == sessionId }
        val done = commands.filter { it.id in previous?.underway.orEmpty() && finished(it) && !it.finishedSeen }
        val underway = commands.filter(::underway).map { it.id }.toSet()
        val rest = all.filter { it !== previous }
        save(ctx, if (underway.isEmpty()) rest else rest + TrackedSession(instanceId, sessionId, title, auth.key, underway))
        if (underway.isNotEmpty() && previous == null && isNotificationsEnabled(ctx)) scheduleFollowUp(ctx)
        done.maxByOrNull { it.completedAt }?.let { post(ctx, instanceId, sessionId, title, it, auth.key) }
    }

    @SuppressLint("MissingPermission")
    private fun post(ctx: Context, instanceId: Int, sessionId: String, title: String, command: Command, identity: String) {
        if (!isNotificationsEnabled(ctx) || !enabled(ctx)) return
        createChannel(ctx)
        val id = notificationId(instanceId, sessionId)
        val open = Intent(ctx, MainActivity::class.java)
            .putExtra("instance_id", instanceId)
            .putExtra("session_id", sessionId)
            .putExtra("notification_identity", identity)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pending = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val text = when {
            command.failed -> "任务失败" + command.errorMessage.takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty()
            command.status == "cancelled" || command.engineOutcome == "cancelled" -> "任务已取消"
            else -> "任务已完成" + command.summary.takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty()
        }
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title.ifBlank { "AI 会话" })
            .setContentText(text)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(ctx).notify(id, notification)
    }

    private fun notificationId(instanceId: Int, sessionId: String) = "$instanceId:$sessionId".hashCode()

    /** The user opened the session: its notification goes away. */
    fun markSessionRead(ctx: Context, instanceId: Int, sessionId: String, identity: String) {
        NotificationManagerCompat.from(ctx).cancel(notificationId(instanceId, sessionId))
    }

    /** Logout: forget every tracked session and remove the notifications. */
    @Synchronized
    fun clear(ctx: Context) {
        save(ctx, emptyList())
        NotificationManagerCompat.from(ctx).cancelAll()
    }

    private fun load(ctx: Context): List<TrackedSession> {
        val array = runCatching { JSONArray(prefs(ctx).getString("tracked", "[]")) }.getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { o ->
            val ids = o.optJSONArray("underway") ?: JSONArray()
            TrackedSession(
                o.optInt("instance_id"),
                o.optString("session_id"),
                o.optString("title"),
                o.optString("identity"),
                (0 until ids.length()).map { ids.optInt(it) }.toSet(),
            )
        }
    }

    private fun save(ctx: Context, sessions: List<TrackedSession>) {
        val array = JSONArray()
        sessions.forEach {
            array.put(
                JSONObject()
                    .put("instance_id", it.instanceId)
                    .put("session_id", it.sessionId)
                    .put("title", it.sessionTitle)
                    .put("identity", it.identity)
                    .put("underway", JSONArray(it.underway.toList()))
            )
        }
        prefs(ctx).edit().putString("tracked", array.toString()).apply()
    }
}
