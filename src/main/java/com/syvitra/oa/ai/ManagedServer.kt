/*
 * Holds one managed host's settings parsed from a JSON object, with derived flags for container
 * status, readiness and display. The companion's from builds an instance only when the object's id
 * and host_id agree. Other fields fall back to empty, zero or false when absent.
 */
package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject

data class ManagedServer(
    val id: Int,
    val name: String,
    val host: String,
    val port: Int,
    val sshUser: String,
    val root: String,
    val container: String = "",
    val enabled: Boolean = true,
    val status: String = "",
    val parentServerId: Int = 0,
    val containerName: String = "",
    val groupName: String = "",
    val groupSort: Int = Int.MAX_VALUE,
    val region: String = "",
    val ownerId: Int = 0,
    val checkedAt: Long = 0,
    val projects: JSONArray = JSONArray(),
) {
    /**
     * True if any of the three container markers is set; for example, parentServerId 3 alone is
     * enough.
     */
    val isContainer: Boolean
        get() = container.isNotBlank() || containerName.isNotBlank() || parentServerId > 0
    val ready: Boolean get() = status == "ready"
    val label: String get() = "Host #$id"
    /**
     * Formats as user@host:port, for example "u@h:22".
     */
    val address: String
        get() = "$sshUser@$host:$port"

    companion object {
        fun from(o: JSONObject): ManagedServer {
            val id = HostServerProtocol.id(o.opt("id"))
            // Both keys must yield the same non-null id, otherwise require throws
            // IllegalArgumentException.
            require(id != null && HostServerProtocol.id(o.opt("host_id")) == id) {
                "Host服务器编号不一致，请刷新核验；未使用旧编号"
            }
            // A missing enabled key reads as false, unlike the constructor default of true. A
            // negative group_sort such as -1 becomes Int.MAX_VALUE.
            return ManagedServer(
                id = id,
                name = o.optString("name"),
                host = o.optString("host"),
                port = o.optInt("port"),
                sshUser = o.optString("ssh_user"),
                root = o.optString("root"),
                container = o.optString("container"),
                enabled = o.optBoolean("enabled", false),
                status = o.optString("status"),
                parentServerId = HostServerProtocol.id(o.opt("parent_server_id")) ?: 0,
                containerName = o.optString("container_name"),
                groupName = o.optString("group_name"),
                groupSort = o.optInt("group_sort", Int.MAX_VALUE).takeIf { it >= 0 } ?: Int.MAX_VALUE,
                region = o.optString("region"),
                ownerId = o.optInt("owner_id"),
                checkedAt = o.optLong("checked_at"),
                projects = o.optJSONArray("projects") ?: JSONArray(),
            )
        }
    }
}
