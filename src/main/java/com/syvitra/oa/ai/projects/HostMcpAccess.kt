/*
 * Access entry parsed from JSON: id must be positive, name is required, and allow_write counts as
 * write only when it equals 1.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONException
import org.json.JSONObject

data class HostMcpAccess(
    val id: Long,
    val name: String,
    val write: Boolean,
    val created: Long,
    val expires: Long,
    val revoked: Long,
    val used: Long
) {
    companion object {
        /**
         * Timestamps use optLong, so missing ones become 0, while a missing id or name throws
         * JSONException.
         */
        @Throws(JSONException::class)
        fun from(j: JSONObject) = HostMcpAccess(
            j.getLong("id").also { require(it > 0) },
            j.getString("name"),
            j.optInt("allow_write") == 1,
            j.optLong("created_at"),
            j.optLong("expires_at"),
            j.optLong("revoked_at"),
            j.optLong("last_used_at")
        )
    }
}
