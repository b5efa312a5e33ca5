/*
 * Keeps, per subject, at most one pending operation per server id, stored as a JSON array in
 * private shared preferences. begin writes the new entry before returning it, and complete removes
 * it only while its request id still matches. Every access holds one lock shared by all instances.
 */
package com.syvitra.oa.ai.projects

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class HostOperationStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("host-native-operation-receipts-v1", Context.MODE_PRIVATE)

    fun load(subject: String): Map<String, HostPendingOperation> = synchronized(lock) {
        // Entries come back with running at its default false, and if a server id appears twice in
        // the array, the last entry wins.
        val array = JSONArray(prefs.getString("owner:$subject", "[]") ?: error("操作保护记录不可读"))
        (0 until array.length()).map { array.getJSONObject(it) }
            .associate { it.getString("server") to HostPendingOperation(it.getString("request"),
                it.getString("server"), it.getInt("number"), it.getString("action")) }
    }

    // Returns null while another operation on the same server is still recorded.
    fun begin(subject: String, target: HostServer, action: String): HostPendingOperation? = synchronized(lock) {
        val values = load(subject)
        if (values.containsKey(target.id)) null
        else HostPendingOperation(UUID.randomUUID().toString(), target.id, target.number, action, true)
            .also { value -> save(subject, values + (target.id to value)) }
    }

    fun complete(subject: String, operation: HostPendingOperation) {
        synchronized(lock) {
            val values = load(subject)
            // A stale completion whose request id has since been replaced leaves the newer record
            // in place.
            if (values[operation.serverId]?.requestId == operation.requestId) {
                save(subject, values - operation.serverId)
            }
        }
    }

    private fun save(subject: String, values: Map<String, HostPendingOperation>) {
        val array = JSONArray()
        values.values.forEach { value ->
            array.put(JSONObject().put("request", value.requestId).put("server", value.serverId)
                .put("number", value.number).put("action", value.action))
        }
        // commit writes synchronously, and a failed write throws, so begin never hands out an
        // operation that was not persisted.
        check(prefs.edit().putString("owner:$subject", array.toString()).commit()) {
            "操作保护记录保存失败，未发送请求"
        }
    }

    companion object { private val lock = Any() }
}
