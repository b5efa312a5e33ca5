/*
 * Shows a web workbench page for one instance and session inside a WebView, signed in by
 * installing the stored session cookie. onCreate checks the intent extras and a snapshot of the
 * auth settings. It then builds a Compose screen whose WebView factory clears any old cookie,
 * resets web storage when the stored key's identity changed, installs the current cookie and only
 * then loads the page. Navigation, page finish and resume each compare the live settings with the
 * snapshot and close the screen when it is no longer current. onDestroy tears down the WebView and
 * removes the cookie only if it is still the one this screen set.
 */
package com.syvitra.oa.ai

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FullWorkbenchActivity : ComponentActivity() {
    lateinit var settings: Settings
    /**
     * Taken once in onCreate and never refreshed, so every later settings.isCurrent check measures
     * the live settings against the state at launch.
     */
    private lateinit var identity: Settings.AuthSnapshot
    var browser: WebView? = null
    /**
     * elapsedRealtime of the last rememberDevice launch; 0 means none has run yet in this
     * activity.
     */
    private var lastHumanTouch = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        identity = settings.snapshot()
        val instanceId = intent.getIntExtra("instance", 0)
        val sessionId = intent.getStringExtra("session").orEmpty()
        // Comparing the site with itself fails only if the site is not https, has no host, or does
        // not parse. The session must match the whole pattern, so "ses_ab12" passes but "ses_" or
        // "ses_a-b" fail.
        if (instanceId <= 0 || !sessionId.matches(Regex("ses_[A-Za-z0-9]+")) ||
            identity.cookie.isNullOrBlank() || !sameOrigin(identity.site, identity.site)
        ) {
            finish()
            return
        }
        // For example, instance 3 and session "ses_ab" give
        // "<site>/opencode/3?native_session=ses_ab".
        val url = "${identity.site}/opencode/$instanceId?native_session=${Uri.encode(sessionId)}"
        setContent {
            OaTheme {
                BackHandler { finish() }
                Scaffold(topBar = {
                    Row(
                        Modifier
                            .statusBarsPadding()
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        TextButton(onClick = { finish() }) { Text("关闭") }
                        TextButton(onClick = { browser?.reload() }) { Text("刷新") }
                    }
                }) { padding ->
                    AndroidView(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(padding),
                        factory = { context ->
                            WebView(context).apply {
                                // Kept so the refresh button and the lifecycle methods can reach
                                // the WebView; it stays null until Compose runs the factory.
                                browser = this
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                settings.allowFileAccess = false
                                settings.allowContentAccess = false
                                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                settings.setSupportMultipleWindows(false)
                                // Both constants are false, so pages lay out at device width
                                // without zoom-out overview.
                                settings.useWideViewPort = USE_WIDE_VIEWPORT
                                settings.loadWithOverviewMode = LOAD_WITH_OVERVIEW_MODE
                                settings.setSupportZoom(false)
                                settings.builtInZoomControls = false
                                settings.displayZoomControls = false
                                webViewClient = object : WebViewClient() {
                                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                        // Checked before every navigation so a stale snapshot
                                        // closes the screen instead of loading more pages.
                                        if (!this@FullWorkbenchActivity.settings.isCurrent(identity)) {
                                            finish()
                                            return true
                                        }
                                        val allowed = sameOrigin(identity.site, request.url.toString())
                                        if (!allowed && request.isForMainFrame) {
                                            Toast.makeText(
                                                this@FullWorkbenchActivity,
                                                "请在浏览器中打开站外链接",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                        // Returning true cancels the load. Off-origin subframe
                                        // requests are also blocked, but only main-frame ones show
                                        // the toast.
                                        return !allowed
                                    }
                                    override fun onPageFinished(view: WebView, loadedUrl: String) {
                                        if (!this@FullWorkbenchActivity.settings.isCurrent(identity)) finish()
                                    }
                                }
                                webChromeClient = object : WebChromeClient() {
                                    override fun onShowFileChooser(
                                        webView: WebView,
                                        filePathCallback: ValueCallback<Array<Uri>>,
                                        fileChooserParams: FileChooserParams
                                    ): Boolean {
                                        // Attachments are sent from the native conversation;
                                        // the WebView file picker is intentionally not used.
                                        Toast.makeText(
                                            this@FullWorkbenchActivity,
                                            "附件发送请返回原生会话，点击输入区的添加附件",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        // Completing the callback with null ends the pending
                                        // request, so the page can ask for a file again later;
                                        // returning true tells WebView the request was handled.
                                        filePathCallback.onReceiveValue(null)
                                        return true
                                    }
                                }
                                // Downloads are never started here; the listener only shows a
                                // hint.
                                setDownloadListener { _, _, _, _, _ ->
                                    Toast.makeText(
                                        this@FullWorkbenchActivity,
                                        "下载文件请返回原生会话的产物列表；网页导出请使用系统浏览器",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                val cookies = CookieManager.getInstance()
                                cookies.setAcceptCookie(true)
                                // Third-party cookies stay off, so only the workbench origin's
                                // cookies are sent from this WebView.
                                cookies.setAcceptThirdPartyCookies(this, false)
                                // Expire any stale session cookie before installing the current one.
                                cookies.setCookie(identity.site, "${DirectConnections.cookieName(identity.site)}=; Path=/; Secure; Max-Age=0") {
                                    val preferences = getSharedPreferences("workbench-web-identity", MODE_PRIVATE)
                                    val previous = preferences.getString("key", null)?.let(DirectConnections::dataIdentity)
                                    // A first run has no stored key, so previous is null and
                                    // storage for the site is always wiped once before the key is
                                    // saved.
                                    if (shouldResetWebStorage(previous, DirectConnections.dataIdentity(identity.key))) {
                                        WebStorage.getInstance().deleteOrigin(identity.site)
                                        preferences.edit().putString("key", identity.key).apply()
                                    }
                                    // The callback runs asynchronously, so the activity may be
                                    // finishing or the identity stale by now; in that case the new
                                    // cookie is not installed.
                                    if (isFinishing || !this@FullWorkbenchActivity.settings.isCurrent(identity)) return@setCookie
                                    cookies.setCookie(
                                        identity.site,
                                        "${identity.cookie}; Path=/; Secure; HttpOnly; SameSite=Lax"
                                    ) {
                                        // The page loads only after the cookie write completes, so
                                        // the first request carries the new session.
                                        if (!isFinishing && this@FullWorkbenchActivity.settings.isCurrent(identity)) loadUrl(url)
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Only AI sites with a still-current identity report activity. The isInitialized guard
        // covers input arriving when onCreate returned early.
        if (!::identity.isInitialized || !DirectConnections.isAI(identity.site) || !settings.isCurrent(identity)) return
        val now = SystemClock.elapsedRealtime()
        // Throttles to one report per 60 seconds. Touches at 10s, 50s and 71s report at 10s and
        // 71s only.
        if (lastHumanTouch != 0L && now - lastHumanTouch < 60_000L) return
        lastHumanTouch = now
        // Runs off the main thread; runCatching drops any failure, so a failed report never
        // reaches the user.
        lifecycleScope.launch(Dispatchers.IO) { runCatching { Api(settings).rememberDevice(identity) } }
    }

    override fun onResume() {
        super.onResume()
        // Returning to the screen after the settings changed closes it before the WebView resumes.
        if (::identity.isInitialized && !settings.isCurrent(identity)) finish()
        browser?.onResume()
    }

    override fun onPause() {
        browser?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        browser?.let { view ->
            view.stopLoading()
            // Loading a blank page before destroy stops scripts on the workbench page; clearing
            // history and cache removes what that page left behind.
            view.loadUrl("about:blank")
            view.clearHistory()
            view.clearCache(true)
            view.destroy()
        }
        browser = null
        if (::identity.isInitialized) {
            val cookies = CookieManager.getInstance()
            val current = HostedLoginSession.sessionCookie(cookies.getCookie(identity.site), identity.site)
            // The cookie is expired only if the jar still holds exactly this screen's value. A
            // newer session written since then is left in place.
            if (current == identity.cookie) {
                cookies.setCookie(identity.site, "${DirectConnections.cookieName(identity.site)}=; Path=/; Secure; Max-Age=0")
            }
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Any change, including null to a value, counts as different and triggers the storage
         * reset.
         */
        internal fun shouldResetWebStorage(previous: String?, current: String): Boolean = previous != current

        fun open(context: Context, instance: Int, session: String) {
            context.startActivity(Intent(context, FullWorkbenchActivity::class.java)
                .putExtra("instance", instance).putExtra("session", session))
        }
        internal fun sameOrigin(base: String, target: String): Boolean = try {
            val expected = URI(base)
            val actual = URI(target)
            expected.scheme == "https" && actual.scheme == "https" &&
                    expected.host != null && expected.host == actual.host &&
                    (if (expected.port < 0) 443 else expected.port) ==
                    (if (actual.port < 0) 443 else actual.port) &&
                    actual.userInfo == null
        } catch (_: Throwable) { false }

        const val LOAD_WITH_OVERVIEW_MODE = false
        const val USE_WIDE_VIEWPORT = false
    }
}
