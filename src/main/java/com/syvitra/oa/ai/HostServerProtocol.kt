/*
 * Recognises host-server routes, checks host ids and confirms binding results.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

object HostServerProtocol {
    const val HEADER = "X-OA-Host-Identity"
    const val VERSION = "host-num-id-v1"

    /**
     * The query string is ignored; e.g. /opencode-instances/3/server-bindings matches, but
     * /opencode-instances/0/server-bindings does not.
     */
    fun applies(path: String): Boolean {
        val route = path.substringBefore('?')
        return route == "/servers" || route.startsWith("/servers/") || route.startsWith("/server-") ||
            route.matches(Regex("/opencode-instances/[1-9][0-9]*/server-bindings"))
    }

    /**
     * Accepts whole numbers from 1 to Int.MAX_VALUE only; 2.5 or 0 give null.
     */
    fun id(value: Any?): Int? =
        (value as? Number)?.takeIf { it.toLong() in 1..Int.MAX_VALUE && it.toDouble() == it.toLong().toDouble() }?.toInt()

    /**
     * Throws unless host_id equals expected and text is a non-blank string.
     */
    fun bindingText(result: JSONObject, expected: Int): String =
        (result.opt("text") as? String).takeIf {
            id(result.opt("host_id")) == expected && !it.isNullOrBlank()
        } ?: throw OaException(0, "server_bind_unconfirmed", "Host关联回执不完整，结果待核验；未自动重试")
}
