/*
 * Holds one progress snapshot for a session's answer, built from JSON by from and judged recent by
 * fresh.
 */
package com.syvitra.oa.ai

import java.time.Instant
import org.json.JSONObject

data class GptProgress(
    val sessionId: String,
    val provider: String,
    val label: String,
    val elapsedMs: Long,
    val answerCharacters: Long,
    val answerStarted: Boolean,
    val updatedAt: Long
) {
    /**
     * True only if updatedAt is set and lies between 5 s ahead of now and under 15 s behind it.
     */
    fun fresh(now: Long): Boolean {
        return updatedAt > 0 && now - updatedAt >= -5_000 && now - updatedAt < 15_000
    }

    companion object {
        /**
         * Null on blank session_id or label; an unparsable updated_at gives 0, which is never
         * fresh.
         */
        fun from(o: JSONObject): GptProgress? {
            return GptProgress(
                o.optString("session_id").takeIf { it.isNotBlank() } ?: return null,
                o.optString("provider").ifBlank { "GPT" },
                o.optString("label").takeIf { it.isNotBlank() } ?: return null,
                o.optLong("elapsed_ms").coerceAtLeast(0),
                o.optLong("answer_characters").coerceAtLeast(0),
                o.optBoolean("answer_started"),
                runCatching { Instant.parse(o.optString("updated_at")).toEpochMilli() }
                    .getOrDefault(0)
            )
        }
    }
}
