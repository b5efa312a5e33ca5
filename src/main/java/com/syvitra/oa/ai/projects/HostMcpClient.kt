/*
 * Manages a Host server's MCP access entries for an admin grant: it lists, creates and revokes
 * entries over HTTP. Every public method goes through call. call attaches the grant's cookie and
 * adds CSRF and request-id headers on non-GET requests. It turns failed statuses into OaException
 * and returns the reply's data object. Each public method then checks that data against what it
 * asked for before returning anything.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.OaException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class HostMcpClient(private val client: OkHttpClient = ProjectTransport.client) {
    private fun call(
        grant: HostGrant,
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        requestId: String = "",
    ): JSONObject {
        // A grant whose role is not admin fails with IllegalStateException before any network call
        // is made.
        check(grant.role == "admin") { "MCP 接入仅 Host 管理员可管理" }
        val builder = Request.Builder()
            .url("https://host.example" + path)
            .header("Cookie", grant.cookie)
        // Mutating requests carry Origin, the grant's CSRF token and the caller's request id,
        // while GET sends only the cookie.
        if (method != "GET") {
            builder.header("Origin", "https://host.example")
                .header("X-CSRF-Token", grant.csrf)
                .header("X-Host-Native-Request", requestId)
        }
        // GET sends no body, and any other method with a null body sends an empty JSON object
        // instead.
        builder.method(
            method,
            if (method == "GET") null else (body ?: JSONObject())
                .toString()
                .toRequestBody("application/json".toMediaType()),
        )
        // use closes the response on both the throwing path and the returning path.
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw OaException(
                response.code,
                "host_mcp",
                when (response.code) {
                    401 -> "Host 登录需要重新核验"
                    403 -> "当前 Host 账号没有 MCP 管理权限"
                    else -> "MCP 请求未完成（HTTP ${response.code}）"
                },
            )
            // A reply without a data object throws JSONException.
            return JSONObject(response.body?.string().orEmpty()).getJSONObject("data")
        }
    }

    private fun path(server: HostServer): String {
        // Ids outside 1 to 100 letters, digits, underscores or hyphens fail with
        // IllegalArgumentException, so the id cannot reshape the URL path.
        require("[A-Za-z0-9_-]{1,100}".toRegex().matches(server.id))
        return "/api/servers/${server.id}/mcp-access"
    }

    fun list(grant: HostGrant, server: HostServer): List<HostMcpAccess> {
        val data = call(grant, path(server))
        // Rejects a reply that names another server or endpoint.
        check(
            data.getJSONObject("server").getString("id") == server.id &&
                data.getString("endpoint") == "/api/mcp/rpc",
        ) { "MCP 目标回执不一致" }
        val rows = data.getJSONArray("items")
        val items = (0 until rows.length()).map {
            HostMcpAccess.from(rows.getJSONObject(it))
        }
        // Duplicate ids in the reply fail with IllegalArgumentException instead of being returned.
        require(items.map { it.id }.distinct().size == items.size)
        return items
    }

    fun create(
        grant: HostGrant,
        server: HostServer,
        name: String,
        days: Int,
        write: Boolean,
        request: String,
    ): HostMcpSecret {
        // Only non-blank names of up to 60 characters and a day count of 7, 30, 90 or 365 pass;
        // write is sent as 1 or 0.
        require(name.isNotBlank() && name.length <= 60 && days in setOf(7, 30, 90, 365))
        val data = call(
            grant,
            path(server),
            "POST",
            JSONObject().put("name", name).put("days", days).put("allow_write", if (write) 1 else 0),
            request,
        )
        check(data.getString("endpoint") == "/api/mcp/rpc")
        val token = data.getString("token")
        // The token must be gs_mcp_ followed by exactly 48 lowercase hex characters.
        check("gs_mcp_[a-f0-9]{48}".toRegex().matches(token))
        val access = HostMcpAccess.from(data)
        // The echoed entry must match the requested name and write flag, and must expire after it
        // was created.
        check(access.name == name && access.write == write && access.expires > access.created)
        return HostMcpSecret(access, token, server.id)
    }

    fun revoke(grant: HostGrant, access: Long, request: String) {
        // Ids of zero or less are rejected before any request is sent.
        require(access > 0)
        val data = call(grant, "/api/mcp-access/$access", "DELETE", requestId = request)
        check(data.getBoolean("ok"))
    }
}
