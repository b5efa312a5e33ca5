/*
 * Marks MCP operations as pending, per subject, in private SharedPreferences as a map from
 * operation key to a random request id. begin returns a new id only when the key has no entry.
 * complete removes an entry only when the given id matches the stored one. Every method locks one
 * companion object, so all instances share a single lock.
 */
package com.syvitra.oa.ai.projects

import android.content.Context
import org.json.JSONObject
import java.util.UUID

class HostMcpProtection(context: Context) {
    private val prefs = context.getSharedPreferences("host-native-mcp-pending-v1", Context.MODE_PRIVATE)

    fun load(subject: String): Map<String, String> = synchronized(lock) {
        val value = prefs.getString(subject, "{}") ?: error("MCP 操作保护不可读")
        val root = JSONObject(value)
        root.keys().asSequence().associateWithTo(LinkedHashMap()) { root.getString(it) }
    }

    // Returns null when a request for this key is already pending.
    fun begin(subject: String, key: String): String? = synchronized(lock) {
        val records = load(subject)
        if (key in records) null
        else UUID.randomUUID().toString().also {
            save(subject, records + (key to it))
        }
    }

    fun complete(subject: String, key: String, id: String) = synchronized(lock) {
        val records = load(subject)
        if (records[key] == id) {
            save(subject, records - key)
        }
    }

    private fun save(subject: String, records: Map<String, String>) {
        // commit writes synchronously, and a failed write throws, so begin then returns no id.
        check(prefs.edit().putString(subject, JSONObject(records).toString()).commit()) {
            "MCP 保护记录保存失败，未发送请求"
        }
    }

    companion object {
        private val lock = Any()
    }
}
