/*
 * Signs a user in to the OA identity service, then turns that session into a session on the AI
 * host by following a redirect chain hop by hop. authenticate posts the credentials, builds an
 * Identity from the reply's user id, last accepted Set-Cookie and CSRF token, and passes it to
 * exchange. exchange seeds a fresh per-call cookie jar with the OA cookie and follows at most
 * eight redirects, checking each URL first. It finishes with verify, which accepts the AI session
 * only if it reports the same user id without impersonation. renewIdentity and browserIdentity
 * build or refresh an Identity without the exchange, and every call turns failed HTTP replies into
 * OaException through body.
 */
package com.syvitra.oa.ai

import com.syvitra.oa.ai.projects.ProjectTransport
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** Logs in to the OA identity service and exchanges that session for a verified AI session. */
object DirectAiLogin {
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * Redirects are switched off so that exchange sees each 3xx response and can check its target
     * before requesting it.
     */
    private val transport = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).addInterceptor(ProjectTransport.Sites).build()

    /**
     * cookie holds a whole "name=value" pair: it is sent verbatim as a Cookie header, and
     * OriginJar keeps only the part after '='. remembered is only set from a reply in
     * renewIdentity.
     */
    class Identity(val uid: Int, val cookie: String, val csrf: String, val remembered: Boolean = false)

    class Verified(val user: JSONObject, val cookie: String, val csrf: String, val identity: Identity)

    private class OriginJar(identity: Identity) : CookieJar {
        // Cookies are keyed by origin and then by name, so a later cookie with the same name
        // replaces the earlier one. The map is seeded with the OA session so the first OA hop
        // already carries it.
        private val cookies = linkedMapOf(
            "https://oa.example" to mutableMapOf("ops_session" to
                Cookie.Builder().name("ops_session").value(identity.cookie.substringAfter('='))
                    .hostOnlyDomain("oa.example").path("/").secure().httpOnly().build())
        )

        override fun saveFromResponse(url: HttpUrl, values: List<Cookie>) {
            val origin = DirectConnections.origin(url.toString()) ?: return
            if (origin !in setOf("https://ai.example", "https://oa.example")) return
            val jar = cookies.getOrPut(origin) { linkedMapOf() }
            values.forEach { cookie ->
                val security = cookie.name.startsWith("__Host-")
                // The AI origin is never allowed to store a cookie under the OA session's name.
                if (origin == "https://ai.example" && cookie.name == "ops_session") return@forEach
                // __Host- cookies must be secure, host-only and scoped to "/".
                if (security && (!cookie.secure || !cookie.hostOnly || cookie.path != "/")) return@forEach
                jar[cookie.name] = cookie
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val jar = DirectConnections.origin(url.toString())?.let { cookies[it] } ?: return emptyList()
            // A URL from an origin not in the map gets no cookies. Expired cookies are skipped on
            // every load rather than removed.
            return jar.values.filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }
        }

        // Returns the AI session only while it is unexpired and still meets the __Host- rules,
        // formatted as "name=value" for verify's Cookie header.
        fun aiCookie(): String? = cookies["https://ai.example"]?.get("__Host-ai_session")
            ?.takeIf { it.value.isNotBlank() && it.expiresAt > System.currentTimeMillis() && it.secure && it.hostOnly && it.path == "/" }
            ?.let { "${it.name}=${it.value}" }
    }

    private fun body(response: Response): JSONObject {
        // The body can be read only once, so the text is kept for both the error path and the
        // success path.
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // runCatching covers text that is not JSON; a missing or blank message falls back to
            // the fixed text.
            val message = runCatching { JSONObject(text).optJSONObject("error")?.optString("message") }.getOrNull()
            throw OaException(response.code, "identity_auth", message?.takeIf { it.isNotBlank() } ?: "统一身份服务暂不可用")
        }
        return ResponseData.objectValue(text)
    }

    fun authenticate(path: String, payload: JSONObject, client: OkHttpClient = transport): Verified {
        // Any other path fails with IllegalArgumentException before a request is made.
        require(path in setOf("/auth/login", "/auth/wecom/sdk-login", "/auth/wecom/app-login"))
        val identity = client.newCall(Request.Builder().url("https://oa.example/api/v1$path")
            .post(payload.toString().toRequestBody(json)).build()).execute().use { response ->
            val data = body(response)
            val user = data.getJSONObject("user")
            // If several Set-Cookie headers are accepted, the last one wins; the result is null if
            // none is accepted.
            val setCookie = response.headers("Set-Cookie").mapNotNull {
                DirectConnections.cookie(it, "https://oa.example")
            }.lastOrNull()
            val uid = user.optInt("id")
            val csrf = data.optString("csrf_token")
            // optInt yields 0 when the id is missing. isNull is true both for an absent key and
            // for JSON null, so any non-null impersonating value rejects the login.
            if (uid <= 0 || setCookie == null || csrf.isBlank() || !data.isNull("impersonating")) {
                throw IllegalStateException("统一登录回执不完整或处于身份切换中")
            }
            Identity(uid, setCookie, data.getString("csrf_token"), false)
        }
        return exchange(identity, client)
    }

    fun renewIdentity(identity: Identity, client: OkHttpClient = transport): Identity {
        val request = Request.Builder().url("https://oa.example/api/v1/auth/remember-device")
            .header("Cookie", identity.cookie).header("X-CSRF-Token", identity.csrf)
            .post("{}".toRequestBody(json)).build()
        return client.newCall(request).execute().use {
            val remembered = body(it).optBoolean("remembered", false)
            // If no Set-Cookie header is accepted, the old cookie is kept. The CSRF token is
            // always carried over from the old identity.
            val cookie = it.headers("Set-Cookie").mapNotNull {
                DirectConnections.cookie(it, "https://oa.example")
            }.lastOrNull() ?: identity.cookie
            Identity(identity.uid, cookie, identity.csrf, remembered)
        }
    }

    /** Checks a browser session cookie against the OA service; null unless it belongs to [uid]. */
    fun browserIdentity(uid: Int, header: String?): Identity? = runCatching {
        // runCatching is inline, so this return leaves browserIdentity directly. Network errors
        // and failures raised in body also end as null through getOrNull.
        val cookie = DirectConnections.cookie(header, "https://oa.example") ?: return null
        val data = transport.newCall(Request.Builder().url("https://oa.example/api/v1/auth/me")
            .header("Cookie", cookie).get().build()).execute().use(::body)
        val verified = data.optJSONObject("user")?.optInt("id") == uid && data.isNull("impersonating") &&
            data.optString("csrf_token").isNotBlank()
        if (verified) Identity(uid, cookie, data.getString("csrf_token"), false) else null
    }.getOrNull()

    fun exchange(identity: Identity, base: OkHttpClient = transport): Verified {
        val jar = OriginJar(identity)
        // The copy uses this call's own jar, and redirects are switched off again in case the
        // caller's base client follows them.
        val client = base.newBuilder().cookieJar(jar).followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).build()

        var current = "https://ai.example/auth/start?next=%2Fopencode"
        // The AI cookie is checked after each response, so a chain whose cookie only arrives on a
        // ninth request ends with the "too many redirects" exception.
        repeat(8) {
            check(DirectConnections.trustedLoginUrl(current)) {
                "登录跳转指向未授权域名，已中止"
            }
            client.newCall(Request.Builder().url(current).get().build()).execute().use { response ->
                val aiCookie = jar.aiCookie()
                // Done once the AI session cookie is set and the current URL is on the AI host.
                if (aiCookie != null && DirectConnections.isAI(current)) return verify(identity, aiCookie, client)
                // A non-redirect reply that has not yet produced the AI cookie means interactive
                // sign-in is needed.
                if (response.code !in 300..399) {
                    throw OaException(response.code, "identity_browser_required",
                        "请使用统一登录完成授权；没有回退旧业务入口")
                }
                current = response.header("Location")
                    ?: throw OaException(0, "identity_redirect", "登录跳转缺少地址")
                // A relative Location is resolved against the URL actually requested; for example,
                // "/next" becomes absolute on that same host. The next pass then checks the
                // resolved URL.
                current = response.request.url.resolve(current)?.toString()
                    ?: throw OaException(0, "identity_redirect", "登录跳转无效")
            }
        }
        throw OaException(0, "identity_redirect", "登录跳转次数过多，请使用统一登录")
    }

    private fun verify(identity: Identity, cookie: String, client: OkHttpClient): Verified {
        val request = Request.Builder().url("https://ai.example/api/v1/auth/me")
            .header("Cookie", cookie).get().build()
        return client.newCall(request).execute().use {
            val data = body(it)
            val user = data.getJSONObject("user")
            // Accepts the session only if the AI host reports the same uid as the OA login, no
            // impersonation and a non-blank CSRF token.
            if (user.optInt("id") != identity.uid || !data.isNull("impersonating") ||
                data.optString("csrf_token").isBlank()) throw IllegalStateException("独立AI身份与统一登录账号不一致，未接收该会话")
            Verified(user, cookie, data.getString("csrf_token"), identity)
        }
    }
}
