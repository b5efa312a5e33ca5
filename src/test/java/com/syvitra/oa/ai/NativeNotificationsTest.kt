/*
 * Exercises NativeNotifications, which tracks sessions with running commands and posts a system
 * notification when a tracked command finishes. Posted notifications are read from Robolectric's
 * NotificationManager shadow. The first two tests call observeOwned directly with a running list
 * and then a finished list. The third does a real login, session select and send through
 * AppViewModel against the local Backend. It then calls NotificationPollWorker.doWork
 * synchronously to show that the background poll posts what the foreground never saw. Tracking is
 * read through the settings snapshot, so each call in a test passes the same auth.
 */
package com.syvitra.oa.ai

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.Session as StubSession
import java.util.UUID
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeNotificationsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read returns the notifications present at that moment rather than a list
     * captured when the test was built.
     */
    private val shown get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Every list holds one command with the fixed id 1, so successive calls describe the same
     * command changing status; seen marks it as already read elsewhere.
     */
    private fun command(status: String, seen: Boolean = false) = Command(1, status, "部署完成", "", "", seen, 0, false)

    @Test
    fun aFinishedCommandOnATrackedSessionNotifiesOnceAndItsTapOpensTheSession() {
        val auth = Settings(context).snapshot()
        // A running command puts the session on the tracked list without posting anything.
        NativeNotifications.observeOwned(context, 7, "s1", "部署", listOf(command("running")), auth)
        assertEquals(listOf("s1"), NativeNotifications.tracked(context, auth).map { it.sessionId })
        assertTrue(shown.isEmpty())

        // The same command id now reports done, which posts exactly one notification and takes the
        // session off the tracked list.
        NativeNotifications.observeOwned(context, 7, "s1", "部署", listOf(command("done")), auth)
        assertEquals(1, shown.size)
        // The PendingIntent shadow exposes the wrapped Intent, so the extras a tap delivers can be
        // checked.
        val tap = shadowOf(shown[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(7, tap.getIntExtra("instance_id", 0))
        assertEquals("s1", tap.getStringExtra("session_id"))
        assertEquals(auth.key, tap.getStringExtra("notification_identity"))
        assertTrue(NativeNotifications.tracked(context, auth).isEmpty())

        // After markSessionRead, shown is empty, so the posted notification is gone and the
        // repeated done status does not post it again.
        NativeNotifications.markSessionRead(context, 7, "s1", auth.key)
        NativeNotifications.observeOwned(context, 7, "s1", "部署", listOf(command("done")), auth)
        assertTrue(shown.isEmpty())
    }

    @Test
    fun nothingIsPostedForACommandSeenElsewhereOrWithTheSwitchOff() {
        val auth = Settings(context).snapshot()
        NativeNotifications.observeOwned(context, 7, "s1", "部署", listOf(command("running")), auth)
        // The command finished but is flagged seen, so nothing is posted even though the session
        // was tracked.
        NativeNotifications.observeOwned(context, 7, "s1", "部署", listOf(command("done", seen = true)), auth)
        assertTrue(shown.isEmpty())

        // With the switch off, even a running-to-failed change on a fresh session posts nothing.
        NativeNotifications.setNotificationsEnabled(context, false)
        NativeNotifications.observeOwned(context, 7, "s2", "构建", listOf(command("running")), auth)
        NativeNotifications.observeOwned(context, 7, "s2", "构建", listOf(command("failed")), auth)
        assertTrue(shown.isEmpty())
    }

    @Test
    fun aReplyFinishedWhileTheAppIsAwayIsNotifiedByTheBackgroundPoll() {
        val backend = Backend()
        val settings = Settings(context).apply { baseUrl = backend.start() }
        Api(settings).login("bell@example.test", "secret")
        synchronized(backend) { backend.sessions["ses_bell"] = StubSession("ses_bell", 1, "/home/bell", null) }
        val vm = AppViewModel(context as Application)
        waitFor("the session") { vm.state.value.sessions.isNotEmpty() }
        vm.selectSession(vm.state.value.sessions.single())
        vm.setDraft("把今天的部署结果整理成一段说明，并列出每台服务器的状态。")
        vm.send("immediate")
        // The app saw the run underway; it finishes on the server while the app is in the background.
        waitFor("the tracked run") { NativeNotifications.tracked(context, settings.snapshot()).isNotEmpty() }
        // The run finishes on the server with no further observation by the app, so nothing has
        // been posted yet.
        waitFor("the finished run") { synchronized(backend) { backend.commands.values.single().status } == "done" }
        assertTrue(shown.isEmpty())

        // Runs each task on the calling thread, so doWork finishes before the assertions run.
        val direct = Executor(Runnable::run)
        // WorkerParameters is built by hand around the direct executor; the progress and
        // foreground updaters throw, so any use of them fails the test.
        NotificationPollWorker(context, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            direct, WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })).doWork()
        // The single notification's text starts with a fixed prefix followed by the beginning of
        // the sent draft.
        assertTrue(shown.single().extras.getString(Notification.EXTRA_TEXT)!!.startsWith("任务已完成：把今天的部署结果"))
        // The poll also removes the session from tracking once it has notified.
        assertTrue(NativeNotifications.tracked(context, settings.snapshot()).isEmpty())
        backend.stop()
    }
}
