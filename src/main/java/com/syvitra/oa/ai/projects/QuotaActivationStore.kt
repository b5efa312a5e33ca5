/*
 * Keeps, per subject key, a JSON map from pool to pending activation in private SharedPreferences.
 * begin records an activation with a random request id unless that pool already has one pending.
 * complete removes the activation only when the stored request id matches.
 */
package com.syvitra.oa.ai.projects

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONObject

class QuotaActivationStore(context: Context) {
    private val prefs = context.getSharedPreferences("api-quota-activation-pending-v1", Context.MODE_PRIVATE)

    fun load(subject: String): Map<String, QuotaActivation> = synchronized(lock) {
        val json = JSONObject(prefs.getString(subject, "{}") ?: error("切换保护记录不可读"))
        json.keys().asSequence().associateWith { pool ->
            val item = json.getJSONObject(pool)
            QuotaActivation(
                pool = pool,
                account = item.getString("account"),
                label = item.getString("label"),
                request = item.getString("request"),
            )
        }
    }

    fun begin(subject: String, account: QuotaAccount): QuotaActivation? = synchronized(lock) {
        // Only the pools openai and opencode-go pass, with ids of 1 to 160 letters, digits,
        // underscores or hyphens; anything else throws IllegalArgumentException.
        require(account.pool in setOf("openai", "opencode-go") && account.id.matches(Regex("[A-Za-z0-9_-]{1,160}")))
        val current = load(subject)
        // Null means the pool already has a pending entry, which is kept rather than replaced.
        if (account.pool in current) return null
        QuotaActivation(account.pool, account.id, account.name, UUID.randomUUID().toString()).also { request ->
            save(subject, current + (account.pool to request))
        }
    }

    fun complete(subject: String, request: QuotaActivation) = synchronized(lock) {
        val current = load(subject)
        // Matching the request id stops a stale completion from clearing a newer entry for the
        // same pool.
        if (current[request.pool]?.request == request.request) save(subject, current - request.pool)
    }

    private fun save(subject: String, items: Map<String, QuotaActivation>) {
        val json = JSONObject()
        items.forEach { (pool, item) ->
            json.put(pool, JSONObject()
                .put("account", item.account)
                .put("label", item.label)
                .put("request", item.request))
        }
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException.
        check(prefs.edit().putString(subject, json.toString()).commit()) { "切换保护记录保存失败，本次未提交" }
    }

    companion object {
        private val lock = Any()
    }
}
