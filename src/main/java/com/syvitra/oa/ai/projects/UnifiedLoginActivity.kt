/*
 * Runs a WebView sign-in page for the unified account and saves the session once a service
 * confirms it, then returns RESULT_OK. A page finish, the Done button or a two-second loop while
 * started each call verify(). verify() reads the browser's cookie for the site, checks it on an IO
 * thread and returns to the main thread. A result is used only if the settings still match the
 * snapshot taken in onCreate and the live cookie has not changed in the meantime.
 */
package com.syvitra.oa.ai.projects

import android.os.Bundle
import android.webkit.CookieManager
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.syvitra.oa.ai.DirectConnections
import com.syvitra.oa.ai.OaException
import com.syvitra.oa.ai.OaTheme
import com.syvitra.oa.ai.ReadRetryPolicy
import com.syvitra.oa.ai.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UnifiedLoginActivity : ComponentActivity() {
  private lateinit var settings: Settings
  private var browser: WebView? = null
  /**
   * True while one check is running, so repeated triggers do not start overlapping checks; the
   * Compose button also reads it for its label.
   */
  private var checking by mutableStateOf(false)
    private set
  /**
   * Set once a cookie has been adopted; after that every later trigger returns at once, even
   * before finish() completes.
   */
  private var accepted = false
  private var error by mutableStateOf("")
    private set
  /**
   * Auth state at launch; a verified identity is dropped if settings no longer match it, so a
   * stale screen cannot overwrite a newer login.
   */
  private lateinit var owner: Settings.AuthSnapshot

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    settings = Settings(this)
    owner = settings.snapshot()
    setContent {
      OaTheme {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
          Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp),
            Arrangement.SpaceBetween,
            Alignment.Top,
          ) {
            TextButton(onClick = { finish() }) { Text("返回") }
            Text("登录统一账户", fontSize = 18.sp, modifier = Modifier.padding(top = 16.dp))
            TextButton(onClick = { verify() }) {
              Text(if (checking) "核验中…" else "完成")
            }
          }
          Text(
            "登录一次，AI、API 与 Host 自动复用同一账户；应用权限仍由各自服务核验。",
            fontSize = 14.sp,
            modifier = Modifier.padding(12.dp),
          )
          if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(12.dp))
          AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
              WebView(context).also { view ->
                browser = view
                view.settings.apply {
                  javaScriptEnabled = true
                  domStorageEnabled = true
                  allowFileAccess = false
                  allowContentAccess = false
                  mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                }
                val cookies = CookieManager.getInstance()
                cookies.setAcceptCookie(true)
                // Only first-party cookies are kept, so the cookie checked later comes from the
                // site itself.
                cookies.setAcceptThirdPartyCookies(view, false)
                view.webViewClient = object : WebViewClient() {
                  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // 只拦截主文档跳转到非受信登录地址的情况。
                    return request.isForMainFrame && !ApiProject.trustedLoginUrl(request.url.toString())
                  }
                  // Each finished page load triggers a check, so a completed login is caught
                  // without waiting for the poll.
                  override fun onPageFinished(view: WebView, url: String) = verify()
                }
                // 已有统一身份时，先写入其 Cookie 再加载登录页。
                val identity = settings.unifiedIdentity()
                if (identity != null) {
                  // Loading starts only in the callback, after the cookie is written, so the first
                  // request already carries it; the isFinishing check skips loading if the
                  // activity is closing.
                  cookies.setCookie(
                    "https://oa.example",
                    "${identity.cookie}; Path=/; Secure; HttpOnly; SameSite=Lax",
                  ) {
                    if (!isFinishing) view.loadUrl("https://oa.example/")
                  }
                } else {
                  view.loadUrl("https://oa.example/")
                }
              }
            },
          )
        }
      }
    }
    // 界面处于前台时每 2 秒自动核验一次。
    lifecycleScope.launch {
      while (isActive) {
        // The loop is tied to lifecycleScope and ends with the activity; checks are skipped while
        // it is below STARTED.
        delay(2_000)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) verify()
      }
    }
  }

  override fun onDestroy() {
    browser?.stopLoading()
    // The WebView is destroyed here and the reference cleared, so a late verify() reads an empty
    // URL and returns.
    browser?.destroy()
    browser = null
    super.onDestroy()
  }

  private fun verify() {
    if (checking || accepted || isFinishing) return
    val current = browser?.url ?: ""
    // Only pages on the expected origin are checked; other pages, or no page, leave state
    // unchanged.
    if (DirectConnections.origin(current) != "https://oa.example") return
    val cookie = CookieManager.getInstance().getCookie("https://oa.example") ?: return
    checking = true
    lifecycleScope.launch {
      // 核验时携带已保存统一身份的用户标识。
      val result = withContext(Dispatchers.IO) {
        // runCatching turns any thrown error into a failed Result, so the coroutine always reaches
        // the reset of checking.
        runCatching { ProjectSso.verifyIdentity(cookie, settings.unifiedIdentity()?.uid) }
      }
      checking = false
      if (isFinishing || accepted) return@launch
      // If the saved auth state changed during the network call, the result is ignored without an
      // error message.
      if (!settings.isCurrent(owner)) return@launch
      result.onSuccess { (identity, retained) ->
        val live = CookieManager.getInstance().getCookie("https://oa.example")
        // 只持久化已通过核验的 Cookie；登录期间发生变化时必须重新核验。
        if (DirectConnections.cookie(live, "https://oa.example") != identity.cookie) return@launch
        // If adoption is refused, the screen stays open and polling goes on.
        if (!settings.adoptUnifiedIdentity(owner, identity, retained)) return@launch
        accepted = true
        setResult(RESULT_OK)
        finish()
      }.onFailure { throwable ->
        if ((throwable as? OaException)?.status == 401) return@onFailure
        // Transient failures show a waiting message; other failures show their own message, or a
        // default one if it is null.
        error = if (ReadRetryPolicy.transient(throwable)) "连接暂时中断，正在自动核验…"
        else throwable.message ?: "统一账户尚未核验"
      }
    }
  }
}
