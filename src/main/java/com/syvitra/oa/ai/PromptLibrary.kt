/*
 * Converts prompt libraries between JSON and data classes, and checks whether a receipt answers a
 * prompt request. parse checks values as it reads them; json writes version, groups and template
 * bodies.
 */
package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONException

data class PromptGroup(val id: String, val name: String)

data class PromptLibrary(val version: Int, val groups: List<PromptGroup>, val templates: List<PromptTemplate>, val defaultModel: JSONObject? = null) {
    fun json(): JSONObject = JSONObject().put("version", version)
        .put("groups", JSONArray(groups.map { JSONObject().put("id", it.id).put("name", it.name) }))
        .put("templates", JSONArray(templates.map { it.body() }))

    companion object {
        fun parse(value: JSONObject): PromptLibrary {
            // The version must be a JSON number whose integer value is above zero, so a string or
            // 0.5 fails require.
            require(value.get("version") is Number && value.getInt("version") > 0)
            // If an array or a required field is absent, these getters throw JSONException.
            val groups = value.getJSONArray("groups")
            val templates = value.getJSONArray("templates")
            return PromptLibrary(value.getInt("version"), (0 until groups.length()).map {
                val item = groups.getJSONObject(it)
                PromptGroup(item.getString("id"), item.getString("name"))
            }, (0 until templates.length()).map {
                val item = templates.getJSONObject(it)
                val steps = item.getJSONArray("steps")
                // Each template needs 1 to 30 steps and a kind of single or queue.
                require(steps.length() in 1..30 && item.getString("kind") in listOf("single", "queue"))
                // Step models are read by step index, and missing entries become null, so there is
                // one entry per step.
                PromptTemplate(item.getString("id"), item.getString("title"), item.getString("group_id"),
                    (0 until steps.length()).map { step -> steps.getString(step) }, item.getString("kind"),
                    (0 until steps.length()).map { step -> item.optJSONArray("step_models")?.optJSONObject(step)?.let(ModelChoice::from) },
                    item.optString("code", ""))
            }, value.optJSONObject("model"))
        }
    }
}

/**
 * Matches when request_id and mode are equal, library_owner_id is equal (absent counts as 0) and
 * command_ids is an array; getString throws if the request lacks either field.
 */
@Throws(JSONException::class)
fun promptReceiptMatches(request: JSONObject, receipt: JSONObject) =
    receipt.optString("request_id") == request.getString("request_id") &&
        receipt.optString("mode") == request.getString("mode") &&
        receipt.optInt("library_owner_id", 0) == request.optInt("library_owner_id", 0) &&
        receipt.optJSONArray("command_ids") != null
