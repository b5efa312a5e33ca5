package com.syvitra.oa.ai

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [check] holds, failing after 30 s (the app's work runs on its own threads). */
internal fun waitFor(what: String, check: () -> Boolean) {
    val end = System.nanoTime() + 30_000_000_000L
    while (!check()) {
        assertTrue("timed out waiting for $what", System.nanoTime() < end)
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
