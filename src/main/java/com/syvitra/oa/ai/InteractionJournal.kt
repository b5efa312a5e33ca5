/*
 * Stores per-scope receipts in private SharedPreferences as JSON holding method, request_id and,
 * once finished, result. record, finish and forget write synchronously with commit, and check
 * throws IllegalStateException if the write fails.
 */
package com.syvitra.oa.ai

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONObject

class InteractionJournal(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("interaction_receipts", Context.MODE_PRIVATE)

    // Receipts are stored under the hex SHA-256 of the scope
    private fun key(scope: String) = MessageDigest.getInstance("SHA-256").digest(scope.toByteArray())
        .joinToString("") { "%02x".format(it) }

    fun contains(scope: String) = prefs.contains(key(scope))
    fun record(
        scope: String,
        method: String,
        requestId: Int = 0
    ) {
        check(
            prefs.edit().putString(
                key(scope), JSONObject().put("method", method).put("request_id", requestId).toString()
            ).commit()
        ) { "无法保存确认回执，操作未重发" }
    }

    /**
     * A missing receipt reads as request id 0, and result as an empty string.
     */
    fun requestId(scope: String) = prefs.getString(key(scope), null)?.let { JSONObject(it).optInt("request_id") } ?: 0
    fun result(scope: String) = prefs.getString(key(scope), null)?.let { JSONObject(it).optString("result") }.orEmpty()
    fun finish(scope: String, result: String) {
        // finish only adds a result to an existing receipt and does nothing if record was never
        // called for this scope.
        val current = prefs.getString(key(scope), null) ?: return
        check(prefs.edit().putString(key(scope), JSONObject(current).put("result", result).toString()).commit())
    }
    fun forget(scope: String) = check(prefs.edit().remove(key(scope)).commit())
}
