/*
 * Remembers a new-session model in private SharedPreferences, with one entry per site, identity
 * and instance, stored as the inner object of ModelChoice.body() so that ModelChoice.from can read
 * it back.
 */
package com.syvitra.oa.ai

import android.content.Context

import org.json.JSONObject

class NewSessionModelStore(context: Context) {
    private val prefs = context.getSharedPreferences("new_session_model", Context.MODE_PRIVATE)

    private fun key(identity: Settings.AuthSnapshot, instance: Int) = "${DirectConnections.dataSite(identity.site)}|${DirectConnections.dataIdentity(identity.key)}|$instance"

    fun load(identity: Settings.AuthSnapshot, instance: Int): ModelChoice? {
        return runCatching {
            // A missing, malformed or incomplete entry gives null instead of throwing.
            prefs.getString(key(identity, instance), null)?.let(::JSONObject)?.let(ModelChoice::from)
        }.getOrNull()
    }

    fun save(identity: Settings.AuthSnapshot, instance: Int, model: ModelChoice) {
        prefs.edit().putString(key(identity, instance), model.body().getJSONObject("model").toString()).apply()
    }
}

/**
 * Needs a 400, 403 or 422 status (or status 0 with code "failed"), and also one of the restriction
 * codes or message phrases listed.
 */
fun isNewSessionModelRejected(error: Exception): Boolean = error is OaException &&
    (error.status in setOf(400, 403, 422) || (error.status == 0 && error.code == "failed")) &&
    (error.code in setOf("provider_restricted", "model_restricted", "model_not_enabled") ||
        error.message.contains("供应商已被此实例整体停用") ||
        error.message.contains("供应商已在此实例整体停用") ||
        error.message.contains("该模型已在此实例停用") ||
        error.message.contains("新模型默认停用"))
