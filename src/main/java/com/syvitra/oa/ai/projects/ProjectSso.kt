/*
 * Confirms the unified account session with oa.example's /api/v1/auth/me, then trades that
 * identity for a session cookie on a target app by walking its login redirect chain by hand.
 * verifyIdentity yields an Identity whose cookie seeds an OriginJar. exchange then follows up to
 * ten hops under one 30-second deadline. It checks each URL with trusted and keeps cookies only
 * for oa.example and the target. It returns the target's cookie header once that origin's session
 * cookie is set on a target-origin hop. Redirects are off on the client, so every Location is
 * vetted here before it is requested.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.DirectAiLogin
import com.syvitra.oa.ai.DirectConnections
import com.syvitra.oa.ai.OaException
import com.syvitra.oa.ai.ResponseData
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal object ProjectSso {
    const val HOST = "https://host.example"
    const val HOST_COOKIE = "__Host-gs_host_session"

    /**
     * Targets accepted by both exchange and OriginJar are the API origin, HOST and every
     * NativeProject origin.
     */
    private fun allowedTargets(): Set<String> =
        setOf("https://api.project.example", HOST) + NativeProject.entries.map { it.origin }.toSet()

    /**
     * Cookie name whose presence marks a finished login; an origin matching no NativeProject falls
     * back to HOST_COOKIE.
     */
    private fun sessionCookie(target: String): String =
        NativeProject.entries.firstOrNull { it.origin == target }?.cookie ?: HOST_COOKIE

    fun trusted(url: String, target: String): Boolean = runCatching {
        val value = URI(url)
        value.scheme == "https" && value.userInfo == null && value.fragment == null &&
            (value.port == -1 || value.port == 443) &&
            setOf("https://oa.example", target).contains("https://${value.host}")
    }.getOrDefault(false)

    fun verifyIdentity(
        header: String?,
        expected: Int? = null,
        client: OkHttpClient = ProjectTransport.client
    ): Pair<DirectAiLogin.Identity, JSONObject> {
        // With no unified cookie in the header, it fails with 401 before any network call.
        val cookie = DirectConnections.cookie(header, "https://oa.example")
            ?: throw OaException(401, "unified_login", "请登录统一账户")
        val request = Request.Builder()
            .url("https://oa.example/api/v1/auth/me").header("Cookie", cookie).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw OaException(
                response.code,
                "unified_login",
                if (response.code == 401) "统一登录已过期，请重新登录" else "统一账户暂时无法核验"
            )
            val payload = ResponseData.objectValue(response.body?.string().orEmpty())
            val user = payload.getJSONObject("user")
            val id = user.optInt("id")
            // Rejects a non-positive or missing id, a blank csrf_token or any non-null
            // impersonating value. When expected is given, it also rejects an id that differs from
            // it.
            if (id <= 0 || payload.optString("csrf_token").isBlank() || !payload.isNull("impersonating") ||
                expected != null && id != expected
            ) throw OaException(403, "identity_mismatch", "登录账户与当前统一账户不一致")
            return DirectAiLogin.Identity(id, cookie, payload.getString("csrf_token")) to user
        }
    }

    fun exchange(
        identity: DirectAiLogin.Identity,
        target: String,
        base: OkHttpClient = ProjectTransport.client
    ): String {
        require(allowedTargets().contains(target))
        val jar = OriginJar(identity, target)
        // The client's own jar is disabled so only OriginJar cookies are sent, and it never
        // follows redirects itself.
        val client = base.newBuilder().cookieJar(CookieJar.NO_COOKIES).callTimeout(30, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).build()
        // The API origin starts at its login page; other targets first fetch a JSON response
        // carrying the login URL.
        val seed = if (target == "https://api.project.example") {
            "$target/account/login"
        } else {
            "$target/api/login/wecom/url"
        }
        var url = seed
        // One deadline is shared by every hop, so the whole chain, not each call, is bounded by 30
        // seconds.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        repeat(10) {
            if (!trusted(url, target)) {
                // A WeCom provider URL means the unified login has to be reopened.
                throw if (ApiProject.trustedLoginUrl(url) && URI(url).host in setOf(
                        "open.work.weixin.qq.com",
                        "open.weixin.qq.com"
                    )
                ) OaException(
                    401,
                    "unified_login",
                    "统一账户需要重新登录"
                ) else OaException(0, "sso_origin", "应用登录跳转来源不受信任")
            }
            val builder = Request.Builder().url(url).get()
            // Cookies are attached by hand because the client jar is NO_COOKIES.
            val cookies = jar.loadForRequest(builder.build().url)
            if (cookies.isNotEmpty()) {
                builder.header("Cookie", cookies.joinToString("; ") { "${it.name}=${it.value}" })
            }
            val call = client.newCall(builder.build()).apply { timeout().deadlineNanoTime(deadline) }
            val next = call.execute().use { response ->
                jar.saveFromResponse(response.request.url, Cookie.parseAll(response.request.url, response.headers))
                val cookie = jar.header()
                if (if (target == "https://api.project.example") ApiProject.cookie(cookie, "__Host-gs_member") != null
                    else ApiProject.cookie(cookie, sessionCookie(target)) != null
                ) {
                    // The cookie is returned only when the current hop is on the target origin;
                    // otherwise the chain keeps going.
                    if (DirectConnections.origin(url) == target) return cookie
                }
                // On a non-API target, the wecom/url step is the only 2xx response that continues
                // the chain; any other non-3xx response becomes an error.
                val loginResponse = target != "https://api.project.example" &&
                    response.request.url.encodedPath == "/api/login/wecom/url" && response.isSuccessful
                if (!loginResponse && response.code !in 300..399) {
                    throw when {
                        response.code == 401 -> OaException(401, "unified_login", "统一登录已过期，请重新登录")
                        response.code == 403 -> OaException(403, "project_permission", "当前统一账户没有此应用权限")
                        response.code >= 500 -> OaException(response.code, "sso_unavailable", "应用连接暂时中断，正在自动恢复")
                        // A bounce to the oa.example root or /login means the unified session was
                        // not accepted.
                        DirectConnections.origin(url) == "https://oa.example" &&
                            response.request.url.encodedPath in setOf("/", "/login") -> OaException(
                            401, "unified_login", "App 统一登录需要重新确认，请从统一账户入口继续"
                        )

                        else -> OaException(0, "sso_confirmation", "应用连接需要确认，请使用当前统一账户继续")
                    }
                }
                if (loginResponse) {
                    val data = JSONObject(response.body?.string().orEmpty())
                        .getJSONObject("data")
                    data.getString("url")
                } else {
                    val raw = response.header("Location").orEmpty()
                    response.request.url.resolve(raw)?.toString()
                        ?: throw OaException(0, "bad_response", "应用登录地址未提供")
                }
            }
            url = next
        }
        // Reached only after ten hops without a target session cookie.
        throw OaException(0, "sso_confirmation", "应用登录需要确认")
    }

    class OriginJar(identity: DirectAiLogin.Identity, private val target: String) : CookieJar {
        private val values =
            mutableMapOf<String, MutableMap<String, Cookie>>()

        init {
            require(allowedTargets().contains(target))
            // The text after the first '=' of identity.cookie becomes a host-only ops_session, so
            // the first oa.example hop is signed in.
            values["https://oa.example"] = Cookie.Builder().name("ops_session")
                .value(identity.cookie.substringAfter('=')).hostOnlyDomain("oa.example")
                .path("/").secure().httpOnly().build()
                .let { mutableMapOf("ops_session" to it) }
        }

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val origin = DirectConnections.origin(url.toString()) ?: return
            // Cookies from any origin other than oa.example and the target are dropped.
            if (!setOf("https://oa.example", target).contains(origin)) return
            // Only secure, host-only, path "/" cookies that match the URL are kept, and only
            // oa.example may set ops_session. A cookie with the same name replaces the older one.
            cookies.filter {
                it.secure && it.hostOnly && it.path == "/" && it.matches(url) &&
                    (it.name != "ops_session" || origin == "https://oa.example")
            }.forEach {
                values.getOrPut(origin) { mutableMapOf() }[it.name] = it
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            values[DirectConnections.origin(url.toString())]?.values.orEmpty()
                .filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }

        /**
         * Builds a header from live target-origin cookies only; it is empty when none are held.
         */
        fun header(): String = values[target].orEmpty().values
            .filter { it.expiresAt > System.currentTimeMillis() }
            .joinToString("; ") { "${it.name}=${it.value}" }
    }
}
