package com.syvitra.oa.ai

import org.json.JSONObject

/**
 * Completion read state parsed from server JSON: viewed and completed command ids per session.
 */
data class CompletionState(
    val initialized: Boolean = false,
    val viewed: Map<String, Long> = emptyMap(),
    val completed: Map<String, Long> = emptyMap(),
) {
    companion object {
        /** Entries with missing, non-numeric or negative values are skipped. */
        private fun values(json: JSONObject, name: String): Map<String, Long> {
            val map = json.optJSONObject(name) ?: return emptyMap()
            return map.keys().asSequence().mapNotNull { session ->
                map.optString(session).toLongOrNull()?.takeIf { it >= 0 }?.let { session to it }
            }.toMap()
        }

        fun from(json: JSONObject) = CompletionState(
            initialized = json.optBoolean("initialized"),
            viewed = values(json, "viewed"),
            completed = values(json, "completed"),
        )
    }
}
