/*
 * Stores one JSON receipt per site, key and instance in private shared preferences. record writes
 * it, pending reads it back and clear removes it.
 */
package com.syvitra.oa.ai

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class SessionCreateReceipt(context: Context) {
    private val prefs = context.getSharedPreferences("session_create_receipts", Context.MODE_PRIVATE)

    /**
     * Joins the three parts with '|'; for example, site "a", key "b" and instance 2 give "a|b|2".
     */
    private fun key(identity: Settings.AuthSnapshot, instance: Int): String {
        return "${identity.site}|${identity.key}|$instance"
    }

    data class Pending(val directory: String, val groupId: String?, val requestId: Int, val operation: String)

    /**
     * Returns null when nothing is stored. A blank group comes back as null, and a missing
     * operation defaults to "create". getString throws if directory is absent, and the JSONObject
     * constructor throws on malformed stored text.
     */
    fun pending(identity: Settings.AuthSnapshot, instance: Int): Pending? {
        val raw = prefs.getString(key(identity, instance), null) ?: return null
        val o = JSONObject(raw)
        return Pending(
            directory = o.getString("directory"),
            groupId = o.optString("group").takeIf { it.isNotBlank() },
            requestId = o.optInt("request_id"),
            operation = o.optString("operation", "create"),
        )
    }

    /**
     * Uses commit so the write is synchronous and its result is known; if the write fails, check
     * throws IllegalStateException. A null group is stored as an empty string, which pending turns
     * back into null.
     */
    fun record(identity: Settings.AuthSnapshot, instance: Int, directory: String, group: String?, requestId: Int = 0, operation: String = "create") {
        check(prefs.edit()
            .putString(
                key(identity, instance),
                JSONObject().put("directory", directory).put("group", group.orEmpty())
                    .put("request_id", requestId).put("operation", operation).toString(),
            )
            .commit()) { "\u521b\u5efa\u56de\u6267\u672a\u80fd\u5b89\u5168\u4fdd\u5b58\uff0c\u672c\u6b21\u672a\u91cd\u65b0\u63d0\u4ea4" }
    }

    /**
     * Uses the same synchronous commit and check as record, so a failed removal throws instead of
     * passing silently.
     */
    fun clear(identity: Settings.AuthSnapshot, instance: Int) {
        check(prefs.edit()
            .remove(key(identity, instance))
            .commit()) { "\u521b\u5efa\u7ed3\u679c\u672a\u80fd\u4fdd\u5b58\uff0c\u8bf7\u5148\u6838\u5bf9\u4f1a\u8bdd\u5217\u8868" }
    }
}
