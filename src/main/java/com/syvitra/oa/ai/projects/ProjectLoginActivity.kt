/*
 * Hosts a WebView in which the signed-in unified account confirms app authorization for one of
 * three project kinds: a native project, the host project or the API project. onCreate picks the
 * kind from the "project" intent extra and seeds the OA session cookie. It then either fetches a
 * WeCom login URL and login cookie through prepareHost, or clears stale member/admin cookies and
 * opens the account login page. When a main-frame page finishes on the project landing URL, verify
 * sends the project cookie to the matching client and saves the returned grant. A grant is stored
 * only if the owner snapshot and the session cookie values are unchanged after the request.
 */
package com.syvitra.oa.ai.projects

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import com.syvitra.oa.ai.DirectAiLogin
import com.syvitra.oa.ai.DirectConnections
import com.syvitra.oa.ai.OaTheme
import com.syvitra.oa.ai.ReadRecoveryScheduler
import com.syvitra.oa.ai.ReadRetryPolicy
import com.syvitra.oa.ai.Settings
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.Request
import org.json.JSONObject

class ProjectLoginActivity : ComponentActivity() {
    /**
     * owner is captured once and later compared with settings.isCurrent so results for a switched
     * account are dropped; attempt stays 0 unless this is the API project.
     */
    private lateinit var identity: DirectAiLogin.Identity; private lateinit var owner: com.syvitra.oa.ai.Settings.AuthSnapshot; private lateinit var store: ApiQuotaStore; private var browser: WebView? = null; private var attempt = 0L; private var hostProject = false; private lateinit var settings: Settings
    private var nativeProject: NativeProject? = null
    /**
     * Created on first access, which can be the first onStop or onResume and not only a failed
     * verify.
     */
    private val recovery by lazy { ReadRecoveryScheduler(lifecycleScope) }
    private val target get() = nativeProject?.origin ?: if (hostProject) "https://host.example" else "https://api.project.example"
    private fun landing(url: String) = if (hostProject || nativeProject != null) runCatching { val uri = URI(url); ProjectSso.trusted(url, target) && uri.host == URI(this.target).host && uri.path == "/" }.getOrDefault(false) else ApiProject.isLanding(url)
    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing unified identity finishes before setContent, leaving store and the other
        // lateinit fields unset, which is why onDestroy checks store.isInitialized.
        super.onCreate(savedInstanceState); settings = Settings(this); identity = settings.unifiedIdentity() ?: run { finish(); return }; owner = settings.snapshot(); hostProject = intent.getStringExtra("project") == AppProject.HOST.id; nativeProject = NativeProject.from(AppProject.from(intent.getStringExtra("project"))); store = ApiQuotaStore(this)
        // Only the API project opens a quota login attempt; its id is later passed to store.accept
        // or store.cancelLogin.
        if (!hostProject && nativeProject == null) attempt = store.beginLogin()
        setContent { OaTheme { Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The done button runs the same verify as the automatic landing check and is disabled
            // while a check is in flight.
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), Arrangement.SpaceBetween, Alignment.Top) { TextButton({ finish() }) { Text("返回") }; Text("确认应用授权", Modifier.padding(top = 16.dp), fontSize = 18.sp); TextButton({ verify() }, enabled = !checking) { Text(if (checking) "核验中…" else "完成") } }
            Text("使用统一账户：${settings.lastUserName}；无需分别登录或切换账号。", Modifier.padding(12.dp), fontSize = 14.sp)
            if (loading || checking) LinearProgressIndicator(Modifier.fillMaxWidth()); if (error.isNotBlank()) Text(error, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            // The factory runs once and keeps the WebView in browser so that verify can read its
            // URL and onDestroy can release it.
            AndroidView(factory = { context -> WebView(context).also { view ->
                browser = view; val cookies = CookieManager.getInstance(); cookies.setAcceptCookie(true); cookies.setAcceptThirdPartyCookies(view, false)
                view.settings.apply { javaScriptEnabled = true; domStorageEnabled = true; allowFileAccess = false; allowContentAccess = false; mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; setSupportMultipleWindows(false) }
                view.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        // Subframe navigations are not filtered here.
                        if (!request.isForMainFrame) return false
                        val url = request.url.toString(); val origin = DirectConnections.origin(url)
                        // Allowed loads are the OA origin or target with a URL trusted by
                        // ProjectSso or ApiProject, or the WeChat/WeCom open hosts with a trusted
                        // login URL; anything else is cancelled and an error shown.
                        if ((origin in setOf("https://oa.example", target) && (ProjectSso.trusted(url, target) || ApiProject.trustedLoginUrl(url))) || (request.url.host in setOf("open.work.weixin.qq.com", "open.weixin.qq.com") && ApiProject.trustedLoginUrl(url))) return false
                        error = "已阻止非官方授权来源。"; return true
                    }
                    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) { loading = true }
                    // Reaching the landing page triggers verification without a tap.
                    override fun onPageFinished(view: WebView, url: String) { loading = false; if (landing(url)) verify() }
                    // Subresource errors are ignored so a failed image or script does not stop the
                    // loading state.
                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) { if (request.isForMainFrame) { loading = false; this@ProjectLoginActivity.error = "连接暂时中断，恢复后可继续当前确认。" } }
                }
                // Each setCookie callback starts the next step, so the OA cookie, then the
                // stale-session clearing or host preparation, finish before any page is loaded.
                cookies.setCookie("https://oa.example", "${identity.cookie}; Path=/; Secure; HttpOnly; SameSite=Lax") {
                    // API logins drop any stale member/admin session before the login page opens
                    if (hostProject || nativeProject != null) prepareHost(view, cookies) else cookies.setCookie(target, "__Host-gs_member=; Path=/; Secure; Max-Age=0") {
              cookies.setCookie(target, "__Host-gs_admin=; Path=/; Secure; Max-Age=0") {
                      // Skips loading if the activity closed while the cookie writes were pending.
                      if (!isFinishing) view.loadUrl("$target/account/login")
                  }
                    }
                }
            } }, Modifier.fillMaxSize())
        } } }
    }
    /**
     * The Compose state fields drive recomposition of the progress bar, button and error text;
     * accepted is plain because only logic reads it.
     */
    private var checking by mutableStateOf(false); private var accepted = false; private var loading by mutableStateOf(true); private var error by mutableStateOf("")
    /**
     * The expected login cookie name is the native cookie with "_session" replaced by "_login"
     * (for example "x_session" becomes "x_login"), or "__Host-gs_host_login" for the host project.
     */
    private fun prepareHost(view: WebView, cookies: CookieManager) {
        lifecycleScope.launch {
            val prepared = withContext(Dispatchers.IO) { runCatching {
                // single throws unless exactly one matching cookie is secure, host-only and on
                // path "/", and a returned URL that ProjectSso does not trust also fails, so
                // either case ends in the error branch.
                ProjectTransport.client.newCall(Request.Builder().url("$target/api/login/wecom/url").get().build()).execute().use { response ->
                    check(response.isSuccessful); val loginCookie = Cookie.parseAll(response.request.url, response.headers).single { it.name == (nativeProject?.cookie?.replace("_session", "_login") ?: "__Host-gs_host_login") && it.secure && it.hostOnly && it.path == "/" }; val url = JSONObject(response.body?.string().orEmpty()).getJSONObject("data").getString("url"); check(ProjectSso.trusted(url, target)); loginCookie to url
                }
            } }
            // If the activity is finishing or the account changed, neither branch runs and the
            // view is left as is; otherwise the login cookie is copied into the WebView before the
            // SSO URL loads.
            if (!isFinishing && settings.isCurrent(owner)) prepared.onSuccess { (cookie, url) -> cookies.setCookie(target, "${cookie.name}=${cookie.value}; Path=/; Secure; HttpOnly; SameSite=Lax") { if (!isFinishing) view.loadUrl(url) } }.onFailure { loading = false; error = "应用确认暂时无法打开，请返回后重新进入。" }
        }
    }
    private fun verify() {
        // Blocks re-entry while a check runs and after a grant was accepted.
        if (checking || accepted || isFinishing) return
        val current = browser?.url
        if (!landing(current.orEmpty())) return
        // This cookie string is the one sent and is compared against the live cookie after the
        // response.
        val cookie = CookieManager.getInstance().getCookie(target) ?: return
        checking = true; error = ""
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) { runCatching { nativeProject?.let { NativeProjectClient(it).verify(cookie, identity.uid.toString()) } ?: if (hostProject) HostClient().verify(cookie, identity.uid.toString()) else ApiQuotaClient().verify(cookie, identity.uid.toString()) } }
            // Reset before the checks below so the button becomes usable again even when the
            // result is dropped.
            checking = false
            if (isFinishing || accepted) return@launch
            if (!settings.isCurrent(owner) || settings.unifiedIdentity()?.cookie != identity.cookie) { error = "统一账户已变化，请返回重新进入。"; return@launch }
            val live = CookieManager.getInstance().getCookie(target)
            val names = nativeProject?.let { listOf(it.cookie) } ?: if (hostProject) listOf("__Host-gs_host_session") else listOf("__Host-gs_member", "__Host-gs_admin")
            // If any session cookie for this project kind changed during the request, such as
            // __Host-gs_member or __Host-gs_admin for the API project, the response is silently
            // discarded.
            if (names.any { ApiProject.cookie(cookie, it) != ApiProject.cookie(live, it) }) return@launch
            // On failure, transient errors get a retrying message, and recovery.failed schedules
            // another verify while the activity is not finishing and nothing was accepted.
            response.onSuccess {
                // Host and native grants count as accepted once saved, while for the API project
                // store.accept decides using the attempt id.
                if (nativeProject != null) { NativeProjectStore(this@ProjectLoginActivity, nativeProject!!).save(it as NativeGrant); accepted = true }
                else if (hostProject) { HostStore(this@ProjectLoginActivity).save(it as HostGrant); accepted = true }
                else accepted = store.accept(attempt, it as ApiGrant)
                if (accepted) { setResult(Activity.RESULT_OK); finish() }
            }.onFailure { error = if (ReadRetryPolicy.transient(it)) "连接暂时中断，正在自动核验…" else it.message ?: "应用授权未核验"; recovery.failed("verify", identity.uid.toString(), it, { !isFinishing && !accepted }) { verify() } }
        }
    }
    /**
     * Pending automatic retries are paused while the activity is not visible.
     */
    override fun onStop() { recovery.pause(); super.onStop() }
    override fun onResume() { super.onResume(); recovery.resume() }
    /**
     * An unaccepted API login attempt is cancelled before the WebView is stopped and destroyed.
     */
    override fun onDestroy() { if (::store.isInitialized && !hostProject && nativeProject == null && !accepted) store.cancelLogin(attempt); browser?.stopLoading(); browser?.destroy(); browser = null; super.onDestroy() }
}
