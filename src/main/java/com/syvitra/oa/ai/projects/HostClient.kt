/*
 * Talks to the Host web API using a session cookie. verify reads /api/me, checks that the user
 * matches the expected subject, and returns a HostGrant holding the cookie and CSRF token; the
 * other calls take that grant. call is the shared request path: it accepts only four paths, sends
 * POST with Origin and CSRF headers when a body is given, maps failures to OaException and returns
 * the "data" object.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.OaException

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * The default client copies ProjectTransport.client but allows 25 s per read and 30 s for the
 * whole call.
 */
class HostClient(
    private val client: OkHttpClient = ProjectTransport.client.newBuilder()
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()
) {
    fun call(path: String, cookie: String, body: JSONObject? = null, csrf: String = "", activity: Boolean = false): JSONObject {
        // Only known endpoints are reachable, and only the session endpoint accepts a body
        require(path in setOf("/api/me", "/api/servers", "/api/oa-session", "/api/backups")); require(body == null || path == "/api/oa-session")
        val builder = Request.Builder().url("https://host.example$path").header("Cookie", cookie)
        if (activity) builder.header("X-OA-Session-Activity", "1")
        if (body != null) builder.header("Origin", "https://host.example").header("X-CSRF-Token", csrf)
            .post(body.toString().toRequestBody("application/json".toMediaType())) else builder.get()
        // use closes the response even when an OaException is thrown.
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw OaException(response.code, "host_project", when (response.code) {
                401 -> "统一登录需要重新核验"
                403 -> "当前统一账户没有此 Host 权限"
                else -> "Host 暂时无法连接"
            })
            // A missing body becomes an empty string, so JSONObject throws JSONException; a
            // missing "data" object also throws.
            return JSONObject(response.body?.string() ?: "").getJSONObject("data")
        }
    }
    fun verify(header: String, subject: String): HostGrant {
        // A null from ApiProject.cookie means the header holds no such cookie, which is reported
        // as 401.
        val cookie = ApiProject.cookie(header, "__Host-gs_host_session")
            ?: throw OaException(401, "host_login", "Host 登录回执缺失")
        val data = call("/api/me", cookie)
        val user = data.getJSONObject("user")
        if (user.optString("oa_id") != subject) {
            throw OaException(403, "identity_mismatch", "Host 与统一账户不一致，未接收此登录")
        }
        val csrf = data.getString("csrf")
        // A blank token fails with IllegalArgumentException rather than OaException.
        require(csrf.isNotBlank())
        return HostGrant(
            subject = subject,
            name = user.optString("name"),
            cookie = cookie,
            csrf = csrf,
            userId = user.optString("id"),
            role = user.optString("role")
        )
    }
    /**
     * This builds its own request because "data" is an array here, which call's getJSONObject
     * would reject.
     */
    fun servers(g: HostGrant): List<HostServer> {
        val request = Request.Builder().url("https://host.example/api/servers")
            .header("Cookie", g.cookie).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw OaException(
                    response.code, "host_project",
                    if (response.code == 403) "当前统一账户无权查看服务器" else "Host 状态读取暂未完成"
                )
            }
            val rows = JSONObject(response.body?.string() ?: "")
                .getJSONArray("data")
            val value = (0 until rows.length()).map { HostServer.from(rows.getJSONObject(it)) }
            // Server ids and numbers must each be unique; any duplicate throws
            // IllegalArgumentException.
            require(value.map(HostServer::id).distinct().size == value.size)
            require(value.map(HostServer::number).distinct().size == value.size)
            return value
        }
    }
    fun backupPlans(g: HostGrant): List<HostBackupPlan> {
        // A non-admin grant fails with IllegalStateException before any request is made.
        check(g.role == "admin")
        return call("/api/backups", g.cookie).getJSONArray("plans")
            .let { rows -> (0 until rows.length()).map { index -> HostBackupPlan.from(rows.getJSONObject(index)) } }
    }
    @Throws(JSONException::class)
    fun renew(g: HostGrant) {
        // The GET returns the current sid, which must belong to this grant's subject; the POST
        // then sends that sid back with the CSRF token.
        val session = call("/api/oa-session", g.cookie, activity = true)
        check(session.optString("subject") == g.subject)
        call("/api/oa-session", g.cookie, JSONObject().put("sid", session.getString("sid")), g.csrf, true)
    }
}
