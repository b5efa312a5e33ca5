/*
 * Talks to the project's account and admin JSON endpoints using cookie authentication. verify must
 * run first: it reads both cookies, confirms identity and admin rights and builds the ApiGrant
 * that every other public method takes. Each request goes through call, which checks a path
 * allow-list, adds Origin and CSRF headers to non-GET requests and turns HTTP and IO failures into
 * OaException.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.OaException
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * The default reuses ProjectTransport's client but allows 30 s reads and 35 s for the whole call.
 */
class ApiQuotaClient(
    private val client: OkHttpClient = ProjectTransport.client.newBuilder()
        .readTimeout(30, TimeUnit.SECONDS).callTimeout(35, TimeUnit.SECONDS).build(),
) {
    /**
     * Holds only the in-flight quota read; Volatile so cancelRead on another thread sees it.
     */
    @Volatile private var quotaCall: okhttp3.Call? = null
    private val json = "application/json; charset=utf-8".toMediaType()

    // Only allow-listed paths are reachable, and only a few of them accept non-GET methods.
    @Throws(OaException::class)
    private fun call(
        path: String,
        cookie: String,
        method: String = "GET",
        body: JSONObject? = null,
        csrf: String = "",
        quota: Boolean = false,
        activity: Boolean = false,
    ): JSONObject {
        // Any other path fails require with IllegalArgumentException, not OaException; the refresh
        // query counts as part of the path string.
        require(path in setOf(
            "/account/api/me", "/admin/api/session", "/admin/api/quota",
            "/admin/api/quota?refresh=1", "/account/oa-session", "/account/api/logout",
            "/admin/api/provider-management/requests",
        ))
        require(method == "GET" || path in setOf(
            "/account/oa-session", "/account/api/logout", "/admin/api/provider-management/requests",
        ))
        val request = Request.Builder().url("https://api.project.example$path")
            .header("Cookie", cookie).header("Cache-Control", "no-cache").apply {
                if (method != "GET") header("Origin", "https://api.project.example").header("X-CSRF-Token", csrf)
                if (activity) header("X-OA-Session-Activity", "1")
                if (method == "GET") get() else method(method, (body ?: JSONObject()).toString().toRequestBody(json))
            }.build()
        val sent = client.newCall(request)
        if (quota) quotaCall = sent
        try {
            sent.execute().use { response ->
                val text = response.body?.string()
                // An empty or non-JSON body gives null here, so failures still get a message and a
                // success reports bad_response.
                val data = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
                if (!response.isSuccessful) {
                    // The server's error.message wins; otherwise 401, 403 and all other codes get
                    // fixed fallback texts.
                    val message = data?.optJSONObject("error")?.optString("message").orEmpty().ifBlank {
                        when (response.code) {
                            401 -> "示例 API 登录已过期，请重新连接"
                            403 -> "当前账号没有查看账号额度的管理员权限"
                            else -> "示例 API 暂时不可用"
                        }
                    }
                    throw OaException(response.code, "api_project", message)
                }
                return data ?: throw OaException(0, "bad_response", "示例 API 返回的数据格式异常")
            }
        } catch (error: IOException) {
            // A read aborted by cancelRead also arrives as an IOException and is reported as
            // network_error.
            throw OaException(0, "network_error", "连接暂时中断，正在自动恢复")
        } finally {
            // Clears only if no later quota read has replaced it, so a newer call stays
            // cancellable.
            if (quota && quotaCall === sent) quotaCall = null
        }
    }

    fun cancelRead() { quotaCall?.cancel() }

    /**
     * A missing member cookie gives 401 and a missing admin cookie 403; a non-blank
     * expectedSubject must equal the returned oa_sub.
     */
    fun verify(header: String?, expectedSubject: String? = null): ApiGrant {
        val member = ApiProject.cookie(header, ApiProject.MEMBER)
            ?: throw OaException(401, "project_login", "请完成示例 API 统一登录")
        val admin = ApiProject.cookie(header, ApiProject.ADMIN)
            ?: throw OaException(403, "project_permission", "账号额度仅管理员可查看")
        val me = call("/account/api/me", member)
        me.getJSONObject("user").let { user ->
            val subject = user.optString("oa_sub")
            // The subject must be 1 to 19 digits with no leading zero, so "42" passes and "042"
            // fails; these failures throw IllegalStateException, not OaException.
            if (!Regex("[1-9][0-9]{0,18}").matches(subject) || !user.optBoolean("active") || user.optString("sid").isBlank()) {
                throw IllegalStateException("示例 API 身份回执不完整")
            }
            if (!expectedSubject.isNullOrBlank() && subject != expectedSubject) {
                throw OaException(403, "project_identity_mismatch", "示例 API 与当前App账号不同，请在统一登录中切换到同一账号")
            }
            if (!user.optBoolean("admin")) throw OaException(403, "project_permission", "账号额度仅管理员可查看")
            val csrf = me.optString("csrf").ifBlank { throw IllegalStateException("示例 API 身份回执缺少安全字段") }
            // Confirms the admin cookie with its own session call; that csrf is only checked, and
            // the grant keeps the member csrf.
            val adminCsrf = call("/admin/api/session", admin).optString("csrf")
            if (adminCsrf.isBlank()) throw IllegalStateException("管理员登录回执未确认")
            return ApiGrant(0, subject, user.optString("name"), user.getString("sid"), member, admin, csrf)
        }
    }

    /**
     * force adds refresh=1; the call is registered for cancelRead, and a missing data object
     * throws JSONException.
     */
    fun quota(g: ApiGrant, force: Boolean) = QuotaSnapshot.from(
        call(if (force) "/admin/api/quota?refresh=1" else "/admin/api/quota", g.admin, quota = true).getJSONObject("data"),
    )

    @Throws(OaException::class, QuotaActivationNotSent::class, JSONException::class)
    fun activateQuotaAccount(g: ApiGrant, account: String): JSONObject {
        require(Regex("[A-Za-z0-9_-]{1,160}").matches(account))
        // Any failure before the POST, including a blank csrf, is wrapped in
        // QuotaActivationNotSent to signal nothing was submitted.
        val csrf = try {
            call("/admin/api/session", g.admin).getString("csrf").ifBlank { error("Check failed.") }
        } catch (error: Exception) {
            throw QuotaActivationNotSent(error)
        }
        val body = JSONObject().put("method", "POST")
            .put("path", "/api/credential/$account/activate")
        val data = call("/admin/api/provider-management/requests", g.admin, "POST", body, csrf).getJSONObject("data")
        // A status other than done, or a response_status outside 200..299, throws after the POST
        // was sent; a missing response_status counts as 200.
        if (data.optString("status") != "done" || data.optInt("response_status", 200) !in 200..299) {
            error("切换已提交，原结果待核对")
        }
        return data
    }

    @Throws(OaException::class, JSONException::class)
    fun renew(g: ApiGrant) {
        // Stops before extending if the live session sid differs from the verified one.
        val current = call("/account/oa-session", g.cookie, activity = true).getJSONObject("data").optString("sid")
        if (current != g.sid) error("项目登录身份已变化")
        call("/account/oa-session", g.cookie, "POST", JSONObject().put("sid", g.sid), g.csrf, activity = true)
    }

    @Throws(OaException::class)
    fun logout(g: ApiGrant) {
        // A successful HTTP response without ok true still throws IllegalStateException.
        if (!call("/account/api/logout", g.cookie, "POST", csrf = g.csrf).optBoolean("ok")) {
            error("示例 API 退出结果尚未确认")
        }
    }
}
