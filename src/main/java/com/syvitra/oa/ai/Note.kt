/*
 * Holds one note parsed from a server JSON object; absent fields take optInt/optString defaults,
 * and a missing version becomes 1.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

data class Note(
    val id: Int,
    val title: String,
    val body: String,
    val pinned: Boolean,
    val version: Int,
    val createdAt: String,
    val updatedAt: String,
) {
    companion object {
        fun from(o: JSONObject) = Note(
            id = o.optInt("id"),
            title = o.optString("title"),
            body = o.optString("body"),
            pinned = o.optInt("pinned", 0) == 1,
            version = o.optInt("version", 1),
            createdAt = o.optString("created_at"),
            updatedAt = o.optString("updated_at"),
        )
    }
}
