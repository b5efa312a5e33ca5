/*
 * Checks Updater's release parsing and its download path without a network. An OkHttp interceptor
 * answers every request with the same 4096-byte package, and offered builds a ReleaseInfo from
 * release JSON that carries the given checksum and size. downloadInternal takes that client, the
 * release, a progress callback and a final callback. The tests treat the final callback as the
 * hand-off and check that it runs for a matching package and never when the checksum or the size
 * differs.
 */
package com.syvitra.oa.ai

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * toByte wraps every 256 values, so the content repeats the byte pattern 0..255 sixteen times.
     */
    private val apk = ByteArray(4096) { it.toByte() }

    /** Serves the release site's package from memory. */
    private val site = OkHttpClient.Builder().addInterceptor { chain ->
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body(apk.toResponseBody()).build()
    }.build()

    /**
     * The relative url is resolved against RELEASE_ORIGIN; the first test expects version_code 104
     * to count as newer.
     */
    private fun offered(sha256: String, size: Long): ReleaseInfo = Updater.parseRelease(
        """{"version_code":104,"version_name":"1.40.0","url":"/downloads/oa-104.apk","sha256":"$sha256","size":$size}""",
        Updater.RELEASE_ORIGIN,
    )

    /**
     * Lowercase hex SHA-256, the format the release JSON carries.
     */
    private fun sha(bytes: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun aNewerReleaseIsDownloadedCheckedAndHandedOn() {
        val info = offered(sha(apk), apk.size.toLong())
        assertTrue(info.newer)
        assertEquals("${Updater.RELEASE_ORIGIN}/downloads/oa-104.apk", info.apkUrl)
        var verified = false
        val file = Updater.downloadInternal(site, context, info, { _, _ -> }) { _, _, _ -> verified = true }
        assertTrue(verified)
        assertTrue(file.readBytes().contentEquals(apk))
    }

    @Test
    fun aPackageWhoseChecksumOrSizeDiffersIsRefusedBeforeItIsHandedOn() {
        // One release has a checksum that does not match the served bytes, the other claims one
        // byte more than is served.
        for (info in listOf(offered("0".repeat(64), apk.size.toLong()), offered(sha(apk), apk.size + 1L))) {
            var verified = false
            val refused = runCatching { Updater.downloadInternal(site, context, info, { _, _ -> }) { _, _, _ -> verified = true } }
            // The refusal is an OaException, and the hand-off callback never ran.
            assertTrue(refused.exceptionOrNull() is OaException)
            assertFalse(verified)
        }
    }
}
