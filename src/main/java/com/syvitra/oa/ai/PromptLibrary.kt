package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject

data class PromptLibrary(val version: Int, val groups: List<PromptGroup>, val templates: List<PromptTemplate>) {
    fun json(): JSONObject = JSONObject().put("version", version)
        .put("groups", JSONArray(groups.map { JSONObject().put("id", it.id).put("name", it.name) }))
        .put("templates", JSONArray(templates.map {
            var item = JSONObject().put("id", it.id).put("title", it.title).put("group_id", it.group).put("kind", it.kind)
                .put("steps", JSONArray(it.steps)).put("code", it.code)
            // A step with no model writes JSON null, so entries stay aligned with steps by index.
            item = item.put("step_models", JSONArray(it.models().map { choice -> choice?.body()?.getJSONObject("model") ?: JSONObject.NULL }))
            item
        }))

    companion object {
        fun parse(value: JSONObject): PromptLibrary {
            // The type check rejects a numeric string, which getInt alone would accept.
            require(value.get("version") is Number && value.getInt("version") > 0)
            val groups = value.getJSONArray("groups")
            val templates = value.getJSONArray("templates")
            return PromptLibrary(value.getInt("version"), (0 until groups.length()).map {
                val item = groups.getJSONObject(it)
                PromptGroup(item.getString("id"), item.getString("name"))
            }, (0 until templates.length()).map {
                val item = templates.getJSONObject(it)
                val steps = item.getJSONArray("steps")
                // Each template needs 1 to 30 steps and kind single or queue; otherwise parse
                // throws.
                require(steps.length() in 1..30 && item.getString("kind") in listOf("single", "queue"))
                // A missing step_models array, a short one or a null entry leaves that step's
                // model null.
                PromptTemplate(item.getString("id"), item.getString("title"), item.getString("group_id"),
                    (0 until steps.length()).map { step -> steps.getString(step) }, item.getString("kind"),
                    (0 until steps.length()).map { step -> item.optJSONArray("step_models")?.optJSONObject(step)?.let(ModelChoice::from) },
                    item.optString("code", ""))
            })
        }
    }
}
