/*
 * Confirms a hosted portal login by calling the site's auth/me endpoint with the session cookie
 * taken from a header, then returns the user, cookie and CSRF token. verify checks the site and
 * the cookie, and confirms the login attempt is still current both before and after the network
 * call. Incomplete or impersonating responses raise errors, while a 401 simply yields null.
 */
package com.syvitra.oa.ai

import com.syvitra.oa.ai.projects.ProjectTransport
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

internal object HostedLoginSession {
    /**
     * Redirects and connection retries are off, so a redirect response is not followed and fails
     * the isSuccessful check.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(ProjectTransport.Sites)
        .build()

    fun sessionCookie(header: String?, site: String = "https://portal.example"): String? =
        DirectConnections.cookie(header, site)

    class Verified(
        val user: JSONObject,
        val cookie: String,
        val csrf: String,
        val identity: DirectAiLogin.Identity? = null,
    )

    fun verify(
        settings: Settings,
        attempt: Settings.AuthSnapshot,
        header: String?,
        identityHeader: String? = null,
    ): Verified? {
        DirectConnections.requireBusinessSite(attempt.site)
        // If the header carries no session cookie, there is nothing to verify, so null is returned
        // before any request is made.
        var effectiveCookie = sessionCookie(header, attempt.site) ?: return null
        check(settings.isCurrent(attempt)) { "登录请求已变化，请重新打开统一登录" }
        val request = Request.Builder()
            .url("${attempt.site}/api/v1/auth/me")
            .header("Cookie", effectiveCookie)
            .header("Cache-Control", "no-cache")
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 401) return null
            check(response.isSuccessful) { "登录状态暂未核验，请稍后重试" }
            val body = ResponseData.objectValue(response.body?.string().orEmpty())
            val user = body.getJSONObject("user")
            val csrf = body.optString("csrf_token")
            if (user.optInt("id") <= 0 || csrf.isBlank()) error("登录响应不完整，请重试")
            if (!body.isNull("impersonating")) error("请先在网页退出身份切换，再登录手机客户端")
            // If the response rotates the session cookie, the new one replaces the cookie that was
            // sent; when several parse, the last one wins.
            response.headers("Set-Cookie")
                .mapNotNull { sessionCookie(it, attempt.site) }
                .lastOrNull()
                ?.let { effectiveCookie = it }
            // This is checked again after the round trip, so a result for a superseded login
            // attempt raises an error instead of being returned.
            check(settings.isCurrent(attempt)) { "登录请求已变化，请重新打开统一登录" }
            val identity = if (DirectConnections.isAI(attempt.site)) {
                DirectAiLogin.browserIdentity(user.getInt("id"), identityHeader)
            } else null
            return Verified(user, effectiveCookie, body.getString("csrf_token"), identity)
        }
    }
}
