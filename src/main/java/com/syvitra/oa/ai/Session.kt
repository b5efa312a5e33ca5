/*
 * Holds one session row parsed from a server JSON object, tolerating alternate key spellings and
 * nested or flat layouts. Its retention fields are compared against deletion tombstones in
 * SessionDeletion.kt.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

data class Session(
    val id: String,
    val title: String,
    val directory: String,
    val updatedAt: Long,
    val parentId: String,
    val model: ModelChoice? = null,
    val automatic: Boolean = false,
    val retentionState: String = "active",
    val retentionGeneration: Long = 0,
    val retentionKeep: Boolean = false,
) {
    companion object {
        /**
         * Each field falls back in order. The directory prefers location.directory and then the
         * top-level directory. updatedAt takes the first present of time.updated, updatedAt,
         * updated_at, time.created and created_at. parentId accepts parentID or parentId. Without
         * an oa_retention object, the state is "active", the generation is 0 and keep is false;
         * keep is true only when its value is exactly 1.
         */
        fun from(o: JSONObject): Session {
            val time = o.optJSONObject("time")
            return Session(
                id = o.optString("id"),
                title = o.optString("title").ifBlank { "未命名会话" },
                directory = o.optJSONObject("location")?.optString("directory").orEmpty()
                    .ifBlank { o.optString("directory") },
                updatedAt = normalizeEpochMillis(
                    time?.opt("updated")
                        ?: o.opt("updatedAt")
                        ?: o.opt("updated_at")
                        ?: time?.opt("created")
                        ?: o.opt("created_at"),
                ),
                parentId = o.optString("parentID").ifBlank { o.optString("parentId") },
                model = o.optJSONObject("model")?.let(ModelChoice::from),
                automatic = isAutomaticSession(o),
                retentionState = o.optJSONObject("oa_retention")?.optString("state", "active") ?: "active",
                retentionGeneration = o.optJSONObject("oa_retention")?.optLong("generation") ?: 0,
                retentionKeep = o.optJSONObject("oa_retention")?.optInt("keep") == 1,
            )
        }
    }
}
