/*
 * Builds an immutable Instance from a server JSON object, reading each field with org.json opt
 * getters so missing keys fall back to defaults rather than throwing; from is the only parsing
 * path and also builds the nested GptProgress entries.
 */
package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject

data class Instance(val id: Int, val name: String, val slug: String, val description: String, val enabled: Boolean, val online: Boolean, val workspace: String, val connectorVersion: String, val activeSessionCount: Int, val queueDepth: Int, val eventConnected: Boolean?, val activeSessionIds: List<String> = emptyList(), val workStateSupported: Boolean = false, val recentWindowSupported: Boolean = false, val sessionListPageSize: Int = 100, val gptProgress: List<GptProgress> = emptyList()) {
    companion object {
        /**
         * Missing keys give 0, an empty string or false, except enabled, which defaults to true.
         * event_connected stays null when absent or JSON null, so unknown differs from false.
         * Blank session ids and non-object gpt_progress entries are dropped.
         */
        fun from(json: JSONObject): Instance = Instance(
            json.optInt("id"), json.optString("name"), json.optString("slug"), json.optString("description"),
            json.optBoolean("enabled", true), json.optBoolean("online"), json.optString("workspace"),
            json.optString("connector_version"), json.optInt("active_session_count"),
            json.optInt("queue_depth"), if (json.has("event_connected") && !json.isNull("event_connected")) json.optBoolean("event_connected") else null,
            json.optJSONArray("active_session_ids")?.let { ids -> (0 until ids.length()).mapNotNull { ids.optString(it).takeIf(String::isNotBlank) } } ?: emptyList(),
            json.optBoolean("work_state_v1"), json.optBoolean("recent_window_v1"),
            // Only 200 is accepted as an alternative page size; anything else falls back to 100
            if (json.optInt("session_list_page_size") == 200) 200 else 100,
            json.optJSONArray("gpt_progress")?.let { progress -> (0 until progress.length()).mapNotNull { progress.optJSONObject(it)?.let(GptProgress::from) } } ?: emptyList())
    }
}
