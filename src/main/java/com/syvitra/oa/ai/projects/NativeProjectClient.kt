/*
 * Sends JSON requests to one independent project server at project.origin, authenticated only by a
 * session cookie passed in an explicit header. verify turns a login header into a NativeGrant by
 * reading /api/me, checking that the user there matches the expected subject, and keeping the
 * returned CSRF token and name. call sends each later request. It rejects methods, paths and
 * cookies the project does not allow, adds Origin and CSRF headers to writes, and returns the
 * reply's "data" member.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.OaException

import java.util.concurrent.TimeUnit

import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class NativeProjectClient(
    val project: NativeProject,
    http: OkHttpClient = ProjectTransport.client
) {
    /**
     * Without a cookie jar, the cookie goes only in the header set below. Redirects are not
     * followed, so a 3xx reply counts as unsuccessful and throws. A failed write is never retried
     * by OkHttp.
     */
    private val http = http.newBuilder()
        .cookieJar(CookieJar.NO_COOKIES)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * GET requests get tighter limits: 8s to connect, 15s per read and 20s for the whole call.
     * Writes keep the base client's timeouts.
     */
    private val readHttp = this.http.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    fun verify(header: String, subject: String): NativeGrant {
        val cookie = nativeCookie(header, project.cookie) ?: error("独立应用登录回执缺失")
        // An empty CSRF token is enough here because call only demands a token for non-GET
        // methods.
        val me = call(NativeGrant(subject, cookie, "", ""), "GET", "/api/me") as JSONObject
        val user = me.getJSONObject("user")
        check(user.optString("oa_id") == subject) { "应用与统一账户不一致" }
        return NativeGrant(subject, cookie, me.getString("csrf"), user.optString("name"))
    }

    fun call(grant: NativeGrant, method: String, path: String, body: JSONObject? = null): Any {
        require(method in setOf("GET", "POST", "PUT", "DELETE"))
        require(nativePathAllowed(project, path))
        require(nativeCookie(grant.cookie, project.cookie) == grant.cookie)
        val request = Request.Builder()
            .url(project.origin + path)
            .header("Cookie", grant.cookie)
            .apply { if (path == "/api/oa-session") header("X-OA-Session-Activity", "1") }
        if (method == "GET") {
            request.get()
        } else {
            require(grant.csrf.isNotBlank())
            request.header("Origin", project.origin)
                .header("X-CSRF-Token", grant.csrf)
                .method(
                    method,
                    (body ?: JSONObject()).toString()
                        .toRequestBody("application/json; charset=utf-8".toMediaType())
                )
        }
        (if (method == "GET") readHttp else http).newCall(request.build()).execute().use { response ->
            val text = response.body?.string()
            // An empty or non-JSON body becomes an empty object, so the error branch can still
            // build a message.
            val json = runCatching { JSONObject(text.orEmpty()) }.getOrElse { JSONObject() }
            if (!response.isSuccessful) {
                // The message is the nested error.message, else the top-level error string, else
                // the fallback with the status code. For example, {"error":"denied"} with status
                // 403 gives "denied".
                throw OaException(
                    response.code,
                    "independent_project",
                    (json.optJSONObject("error")?.optString("message")
                        ?: json.optString("error")).ifBlank { "应用读取或操作未完成（${response.code}）" }
                )
            }
            // A successful reply without a "data" member makes JSONObject.get throw JSONException.
            return json["data"]
        }
    }
}
