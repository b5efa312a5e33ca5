package com.syvitra.oa.ai

import android.content.Context

import org.json.JSONObject

class NewSessionModelStore(context: Context) {
    private val prefs = context.getSharedPreferences("new_session_model", Context.MODE_PRIVATE)

    /**
     * Site, identity and instance all go into the key, so each account and instance keeps its own
     * model.
     */
    private fun key(identity: Settings.AuthSnapshot, instance: Int) = "${DirectConnections.dataSite(identity.site)}|${DirectConnections.dataIdentity(identity.key)}|$instance"

    /**
     * Corrupt JSON or missing fields give null instead of an exception.
     */
    fun load(identity: Settings.AuthSnapshot, instance: Int): ModelChoice? {
        return runCatching {
            prefs.getString(key(identity, instance), null)?.let(::JSONObject)?.let(ModelChoice::from)
        }.getOrNull()
    }

    fun save(identity: Settings.AuthSnapshot, instance: Int, model: ModelChoice) {
        // Only the inner "model" object is stored, which is the shape ModelChoice.from parses.
        prefs.edit().putString(key(identity, instance), model.body().getJSONObject("model").toString()).apply()
    }
}
