package com.syvitra.oa.ai

import org.json.JSONArray

internal object AttentionSet {
    // Only object entries are considered; their session_id wins, otherwise the entry's text is used.
    fun parse(raw: JSONArray?): Set<String> {
        if (raw == null) return emptySet()
        return (0 until raw.length()).mapNotNull { i ->
            raw.optJSONObject(i)?.let { obj ->
                val id = if (obj.has("session_id")) obj.optString("session_id") else raw.optString(i)
                // Blank ids are dropped, and duplicate ids collapse into one set entry.
                id.takeIf { it.isNotBlank() }
            }
        }.toSet()
    }
}
