/*
 * Sends one guarded operation for a host server, either a connectivity check or a metadata update,
 * and turns the JSON reply into a HostOperationReply. execute validates the target and the pending
 * operation, then builds the body and URL. It attaches the grant's cookie and CSRF token plus the
 * operation's request id as headers. Before reporting the outcome, it verifies that the returned
 * server is the same one.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.OaException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class HostOperationsClient(
    private val client: OkHttpClient = ProjectTransport.client.newBuilder()
        .readTimeout(85, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS).build(),
) {
    fun execute(
        grant: HostGrant,
        target: HostServer,
        operation: HostPendingOperation,
        changes: JSONObject? = null,
    ): HostOperationReply {
        require(Regex("[A-Za-z0-9_-]{1,100}").matches(target.id))
        require(operation.serverId == target.id && operation.number == target.number)
        require(operation.action in setOf("check", "metadata"))
        val body = when (operation.action) {
            "metadata" -> changes ?: error("未提供变更")
            else -> JSONObject()
        }
        if (operation.action == "metadata") {
            val allowed = setOf("name", "group_name", "region", "notes")
            require(body.length() > 0 && body.keys().asSequence().all(allowed::contains))
            body.keys().forEach { key ->
                val value = body.getString(key)
                // Limits: name up to 60 characters and not blank, notes up to 1000, group_name and
                // region up to 30.
                require(value.length <= if (key == "name") 60 else if (key == "notes") 1000 else 30)
                require(key != "name" || value.isNotBlank())
            }
        }
        // For id a1, a check posts to /api/servers/a1/check, while a metadata update puts to
        // /api/servers/a1.
        val path = "/api/servers/${target.id}${if (operation.action == "check") "/check" else ""}"
        val request = Request.Builder().url("https://host.example" + path)
            .header("Cookie", grant.cookie)
            .header("Origin", "https://host.example")
            .header("X-CSRF-Token", grant.csrf)
            .header("X-Host-Native-Request", operation.requestId)
            .method(
                if (operation.action == "check") "POST" else "PUT",
                body.toString().toRequestBody("application/json".toMediaType()),
            ).build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw OaException(
                response.code,
                "host_operation",
                when (response.code) {
                    403 -> "没有操作权限，服务端已拒绝"
                    409 -> "服务器状态已变化，未执行操作"
                    else -> "服务器操作未完成（HTTP ${response.code}）"
                },
            )
            // A missing body becomes an empty string, which JSONObject rejects by throwing.
            val root = JSONObject(response.body?.string().orEmpty()).getJSONObject("data")
            val serverValue = if (operation.action == "check") root.getJSONObject("server") else root
            val server = HostServer.from(serverValue)
            check(server.id == target.id && server.number == target.number) { "操作回执对应的服务器不一致" }
            // Metadata counts as succeeded once a 2xx reply arrives, while a check also needs
            // data.ok to be true.
            val ok = operation.action != "check" || root.optBoolean("ok", false)
            // A failed check reports the reply's error first, then the server's own error, then a
            // generic hint to verify the connection.
            val message = when {
                operation.action == "metadata" -> "服务器基本信息已保存"
                ok -> "检测完成，已按服务端结果更新资源状态"
                else -> "检测未通过：${root.optString("error").ifBlank { server.error.ifBlank { "请核对服务器连接状态" } }}"
            }
            HostOperationReply(
                server, ok, message,
            )
        }
    }
}
