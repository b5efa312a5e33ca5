package com.syvitra.oa.ai

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeNotificationsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val shown get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    private fun command(status: String, seen: Boolean = false) = Command(1, status, "部署完成", "", "", seen, 0, false)

    @Test
    fun aFinishedCommandOnATrackedSessionNotifiesOnceAndItsTapOpensTheSession() {
        val auth = Settings(context).snapshot()
        NativeNotifications.observeOwned(context, 7, "s1", "部署", listOf(command("running")), auth)
        assertEquals(listOf("s1"), NativeNotifications.tracked(context, auth).map { it.sessionId })
        assertTrue(shown.isEmpty())

        NativeNotifications.observeOwned(context, 7, "s1", "部署", listOf(command("done")), auth)
        assertEquals(1, shown.size)
        val tap = shadowOf(shown[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(7, tap.getIntExtra("instance_id", 0))
        assertEquals("s1", tap.getStringExtra("session_id"))
        assertEquals(auth.key, tap.getStringExtra("notification_identity"))
        assertTrue(NativeNotifications.tracked(context, auth).isEmpty())

        NativeNotifications.markSessionRead(context, 7, "s1", auth.key)
        NativeNotifications.observeOwned(context, 7, "s1", "部署", listOf(command("done")), auth)
        assertTrue(shown.isEmpty())
    }

    @Test
    fun nothingIsPostedForACommandSeenElsewhereOrWithTheSwitchOff() {
        val auth = Settings(context).snapshot()
        NativeNotifications.observeOwned(context, 7, "s1", "部署", listOf(command("running")), auth)
        NativeNotifications.observeOwned(context, 7, "s1", "部署", listOf(command("done", seen = true)), auth)
        assertTrue(shown.isEmpty())

        NativeNotifications.setNotificationsEnabled(context, false)
        NativeNotifications.observeOwned(context, 7, "s2", "构建", listOf(command("running")), auth)
        NativeNotifications.observeOwned(context, 7, "s2", "构建", listOf(command("failed")), auth)
        assertTrue(shown.isEmpty())
    }
}
