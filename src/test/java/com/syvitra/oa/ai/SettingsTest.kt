/*
 * Checks Settings and DirectConnections under Robolectric: a typed server address is stored in a
 * normalized form, changing the address ends a login attempt begun earlier, and businessSiteError
 * judges business-site addresses.
 */
package com.syvitra.oa.ai

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun keepsTheServerAddressTheUserTyped() {
        Settings(context).baseUrl = "http://127.0.0.1:8080/"
        // A fresh Settings reads the value back, so it outlives the instance that wrote it, and
        // the trailing slash is dropped.
        assertEquals("http://127.0.0.1:8080", Settings(context).baseUrl)
        Settings(context).baseUrl = "oa.internal.test"
        assertEquals("https://oa.internal.test", Settings(context).baseUrl)
    }

    @Test
    fun changingTheServerEndsTheCurrentLoginAttempt() {
        val settings = Settings(context)
        val attempt = settings.beginAuthentication()
        assertTrue(settings.isCurrent(attempt))
        settings.baseUrl = "http://127.0.0.1:9"
        // Setting baseUrl makes the attempt from beginAuthentication no longer current.
        assertFalse(settings.isCurrent(attempt))
    }

    @Test
    fun officialSitesMustBeBareHttpsOrigins() {
        assertNull(DirectConnections.businessSiteError(DirectConnections.AI))
        // A path after the origin gives a non-null result, unlike the bare origin.
        assertEquals("", DirectConnections.businessSiteError("${DirectConnections.AI}/path"))
        assertNull(DirectConnections.businessSiteError("http://127.0.0.1:8080"))
        assertEquals("业务服务地址无效", DirectConnections.businessSiteError("http://bad host"))
    }
}
