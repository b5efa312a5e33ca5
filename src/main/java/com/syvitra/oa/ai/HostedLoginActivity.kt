/*
 * Runs a browser sign-in for the configured server inside an embedded WebView and turns the
 * resulting session cookie into an accepted app login. On create it starts an authentication
 * attempt in Settings, records whatever session cookie the shared CookieManager already holds, and
 * loads the server's login entry page. Navigation is limited to the server origin, trusted AI
 * login URLs and two fixed authorization hosts. Every finished page on the server origin runs an
 * automatic verify, and the top-bar button runs a manual one; verify checks the cookies off the
 * main thread and, on success, hands user, cookie and CSRF values to Settings. Each step re-checks
 * the attempt with isCurrent, so a superseded attempt closes the screen.
 */
package com.syvitra.oa.ai

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HostedLoginActivity : ComponentActivity() {
    /**
     * Activity-wide Settings instance, created first in onCreate; onDestroy checks isInitialized
     * before using it.
     */
    private lateinit var settings: Settings
    /**
     * Snapshot returned by beginAuthentication; callbacks compare it with settings.isCurrent and
     * stop or finish once it is no longer current.
     */
    private lateinit var attempt: Settings.AuthSnapshot
    /**
     * Set by the AndroidView factory and read by the refresh button and by verify for the current
     * URL; cleared in onDestroy after the view is destroyed.
     */
    private var browser: WebView? = null
    /**
     * Compose state so the top bar recomposes; while true, refresh and complete are disabled and
     * verify refuses to start again.
     */
    private var checking by mutableStateOf(false)
    private var loading by mutableStateOf(true)
    private var error by mutableStateOf("")
    /**
     * Session cookie present before the login page loaded; automatic verification is skipped while
     * the cookie still equals it, so simply reopening with an old session does not auto-accept,
     * though a manual verify still checks it.
     */
    private var initialBrowserCookie: String? = null
    /**
     * Set only after Settings accepts the login; it blocks any further verify and keeps onDestroy
     * from restarting authentication.
     */
    private var accepted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        attempt = settings.beginAuthentication()
        // Rejects the site when businessSiteError reports a problem or the site does not pass
        // sameOrigin against itself; the early return means no WebView is ever created.
        if (DirectConnections.businessSiteError(attempt.site) != null ||
            !FullWorkbenchActivity.sameOrigin(attempt.site, attempt.site)
        ) {
            Toast.makeText(this, "统一登录需要有效的HTTPS服务器地址", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // May be null when the site has no recognised session cookie yet, in which case any cookie
        // found later counts as changed.
        initialBrowserCookie = HostedLoginSession.sessionCookie(
            CookieManager.getInstance().getCookie(attempt.site),
            attempt.site,
        )
        setContent {
            OaTheme {
                BackHandler(false) { finish() }
                Scaffold(
                    topBar = {
                        Column(
                            modifier = Modifier.statusBarsPadding().fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                TextButton(onClick = { finish() }) {
                                    Text("退出")
                                }
                                TextButton(onClick = { browser?.reload() }, enabled = !checking) {
                                    Text("刷新")
                                }
                                TextButton(onClick = { verify() }, enabled = !checking) {
                                    Text(if (checking) "核验中…" else "完成登录")
                                }
                            }
                            // Shown while a page is loading or a verify call is running.
                            if (loading || checking) LinearProgressIndicator(Modifier.fillMaxWidth())
                            if (error.isNotBlank()) {
                                Text(
                                    error,
                                    modifier = Modifier.padding(12.dp),
                                    color = MaterialTheme.colorScheme.error,
                                    fontSize = 15.sp,
                                )
                            }
                        }
                    },
                ) { padding ->
                    AndroidView(
                        factory = { context ->
                            WebView(context).apply {
                                // Kept so the refresh button, verify and onDestroy can reach the
                                // view created here.
                                browser = this
                                val cookieManager = CookieManager.getInstance()
                                cookieManager.setAcceptCookie(true)
                                // Third-party cookies are refused for this view, so only cookies
                                // set by the loaded sites themselves are stored.
                                cookieManager.setAcceptThirdPartyCookies(this, false)
                                // Inside apply this resolves to WebView.settings (WebSettings),
                                // not the activity's Settings field; that is why the client below
                                // qualifies the field with this@HostedLoginActivity.
                                settings.apply {
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    allowFileAccess = false
                                    allowContentAccess = false
                                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                    useWideViewPort = false
                                    loadWithOverviewMode = false
                                    // Pages cannot open popup windows; links that would need one
                                    // are not given a new window.
                                    setSupportMultipleWindows(false)
                                }
                                webViewClient = object : WebViewClient() {
                                    // Returning false lets the WebView load the URL, returning
                                    // true blocks it.
                                    override fun shouldOverrideUrlLoading(
                                        view: WebView,
                                        request: WebResourceRequest,
                                    ): Boolean {
                                        // A superseded attempt closes the screen instead of
                                        // navigating further.
                                        if (!this@HostedLoginActivity.settings.isCurrent(attempt)) {
                                            finish()
                                            return true
                                        }
                                        val value = request.url.toString()
                                        // Any URL on the server's own origin is allowed.
                                        if (FullWorkbenchActivity.sameOrigin(attempt.site, value)) return false
                                        // For AI sites, URLs accepted by trustedLoginUrl are
                                        // allowed in addition to the server origin.
                                        if (DirectConnections.isAI(attempt.site) &&
                                            DirectConnections.trustedLoginUrl(value)
                                        ) return false
                                        // Only https URLs whose host exactly matches one of the
                                        // two listed hosts pass; everything else is blocked and
                                        // the message points the user to the native authorization
                                        // entry or the page's other login methods.
                                        if (request.url.scheme == "https" &&
                                            request.url.host in setOf("open.work.weixin.qq.com", "open.weixin.qq.com")
                                        ) return false
                                        error = "请返回使用App的企业微信原生授权入口，或选择当前页面的消息确认/密码登录。"
                                        return true
                                    }

                                    override fun onPageStarted(
                                        view: WebView,
                                        url: String,
                                        favicon: Bitmap?,
                                    ) {
                                        loading = true
                                    }

                                    // Every page finished on the server origin attempts
                                    // verification; verify's own guards drop duplicates and
                                    // unchanged cookies.
                                    override fun onPageFinished(view: WebView, url: String) {
                                        loading = false
                                        if (FullWorkbenchActivity.sameOrigin(attempt.site, url)) {
                                            verify(automatic = true)
                                        }
                                    }

                                    override fun onReceivedHttpError(
                                        view: WebView,
                                        request: WebResourceRequest,
                                        resp: WebResourceResponse,
                                    ) {
                                        // Errors for subresources are ignored; only a failed main
                                        // page clears loading and shows a message.
                                        if (request.isForMainFrame) {
                                            loading = false
                                            error = "登录页暂时不可用，请稍后刷新"
                                        }
                                    }

                                    @SuppressLint("WebViewClientOnReceivedSslError")
                                    override fun onReceivedSslError(
                                        view: WebView,
                                        handler: SslErrorHandler,
                                        sslError: SslError,
                                    ) {
                                        // The load is cancelled rather than proceeded, so a
                                        // certificate error always stops the login page.
                                        handler.cancel()
                                        loading = false
                                        error = "安全连接验证失败，已阻止登录"
                                    }

                                    override fun onReceivedError(
                                        view: WebView,
                                        request: WebResourceRequest,
                                        resp: WebResourceError,
                                    ) {
                                        if (request.isForMainFrame) {
                                            loading = false
                                            error = "登录页加载失败，请检查网络后刷新"
                                        }
                                    }
                                }
                                loadUrl(
                                    attempt.site + if (DirectConnections.isAI(attempt.site)) {
                                        "/auth/start?next=%2Fopencode"
                                    } else {
                                        "/login"
                                    },
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize().padding(padding),
                    )
                }
            }
        }
    }

    /**
     * Checks the current browser session against the server and, if Settings accepts it, returns
     * RESULT_OK and closes; automatic calls come from page loads and skip an unchanged initial
     * cookie.
     */
    private fun verify(automatic: Boolean = false) {
        // Prevents overlapping checks, repeats after success, and work on a closing activity.
        if (checking || accepted || isFinishing) return
        if (!settings.isCurrent(attempt)) return
        // The WebView must currently show the server origin; a missing view supplies an empty
        // string.
        if (!FullWorkbenchActivity.sameOrigin(attempt.site, browser?.url.orEmpty())) {
            return
        }
        val cookieJar = CookieManager.getInstance()
        // The full cookie header for the site is what gets verified, not only the session cookie.
        val cookie = cookieJar.getCookie(attempt.site)
        // Without a session cookie there is nothing to verify, so nothing happens and no message
        // is shown.
        val cookieName = HostedLoginSession.sessionCookie(cookie, attempt.site) ?: return
        // 自动核验时，会话Cookie与打开页面时相同则不再核验。
        if (automatic && cookieName == initialBrowserCookie) return
        // AI sites also pass the cookie header of a second fixed origin; other sites pass null.
        val aiAuthority = if (DirectConnections.isAI(attempt.site)) {
            cookieJar.getCookie("https://oa.example")
        } else {
            null
        }
        // Set before launching so a second tap or page load during the request is rejected at the
        // top guard.
        checking = true
        lifecycleScope.launch {
            // runCatching turns any exception from the network call into a failure result instead
            // of crashing the coroutine.
            val result = withContext(Dispatchers.IO) {
                runCatching { HostedLoginSession.verify(settings, attempt, cookie, aiAuthority) }
            }
            // Cleared before the checks below so the recursive verify call can pass the guard.
            checking = false
            if (isFinishing || isDestroyed) return@launch
            if (!settings.isCurrent(attempt)) {
                finish()
                return@launch
            }
            // 核验期间会话Cookie已变化时，针对新的Cookie重新核验。
            val currentCookie = cookieJar.getCookie(attempt.site)
            val currentCookieName = HostedLoginSession.sessionCookie(currentCookie, attempt.site)
            // If the session cookie changed while the request ran, the result belongs to an old
            // session and is discarded; verify runs again with the same automatic flag against the
            // new cookie.
            if (cookieName != currentCookieName) {
                verify(automatic)
                return@launch
            }
            val verified = result.getOrNull()
            if (verified != null) {
                // This local shadows the field; an identity in the result selects the
                // independent-login path, otherwise the plain login path.
                val accepted = if (verified.identity != null) {
                    settings.acceptIndependentLogin(
                        attempt,
                        verified.user,
                        verified.cookie,
                        verified.csrf,
                        verified.identity,
                    )
                } else {
                    settings.acceptLogin(
                        attempt,
                        verified.user,
                        verified.cookie,
                        verified.csrf,
                    )
                }
                // Only on acceptance: the field is set, cookies are flushed to persistent storage,
                // and the screen returns RESULT_OK.
                if (accepted) {
                    this@HostedLoginActivity.accepted = true
                    cookieJar.flush()
                    setResult(RESULT_OK)
                    finish()
                    return@launch
                }
            }
            // A message appears only when verification threw; a null result or a rejected login
            // leaves the page open silently for the next attempt.
            if (result.isFailure) {
                error = "登录状态暂未核验，请稍后重试；若正在切换身份，请先在网页退出身份切换。"
            }
        }
    }

    override fun onDestroy() {
        // When the screen closes without an accepted login while this attempt is still current,
        // beginAuthentication is called again and its snapshot discarded; nothing happens once
        // accepted or after another attempt took over.
        if (::settings.isInitialized && !accepted && settings.isCurrent(attempt)) {
            settings.beginAuthentication()
        }
        // The view is stopped and destroyed with the activity, and the reference cleared so
        // nothing uses it afterwards.
        browser?.stopLoading()
        browser?.destroy()
        browser = null
        super.onDestroy()
    }
}
