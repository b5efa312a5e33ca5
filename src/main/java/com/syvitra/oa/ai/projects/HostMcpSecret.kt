/*
 * Holds a created MCP access together with its bearer token and renders it as an MCP client
 * configuration. toString hides the token, so logging the object does not expose it.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONObject

class HostMcpSecret(
    val access: HostMcpAccess,
    private val token: String,
    val serverId: String,
) {
    /**
     * Output holds the bearer token in plain text, indented two spaces, under key
     * "syvitra-<serverId>".
     */
    fun config(): String = JSONObject()
        .put(
            "mcpServers",
            JSONObject().put(
                "syvitra-$serverId",
                JSONObject()
                    .put("type", "http")
                    .put("url", "https://host.example/api/mcp/rpc")
                    .put("headers", JSONObject().put("Authorization", "Bearer $token")),
            ),
        )
        .toString(2)

    override fun toString() = "HostMcpSecret([redacted])"
}
