package com.syvitra.oa.ai

import java.time.Instant
import org.json.JSONObject

/**
 * Latest AI draft output for a chat session, kept as a runtime snapshot.
 */
data class LiveStream(
    val sessionId: String,
    val messageId: String,
    val text: String,
    val reasoning: String,
    val done: Boolean,
    val revision: Long,
    val gap: Boolean,
    val updatedAt: Long,
) {
    /** A non-blank persisted message with the same id whose text contains the streamed text is the same answer. */
    fun covered(messages: List<ChatMessage>): Boolean =
        !gap && messages.any { message ->
            message.id == messageId && message.text.isNotBlank() &&
                (text.isBlank() || message.text.trim().contains(text.trim()))
        }

    companion object {
        fun merge(
            current: LiveStream?,
            raw: JSONObject?,
            session: String,
            now: Long = System.currentTimeMillis(),
        ): LiveStream? {
            // A snapshot from another session is never returned.
            val sameSession = current?.takeIf { it.sessionId == session }
            // A blank message_id or a non-string text counts as no update.
            val next = raw?.takeIf { it.optString("message_id").isNotBlank() && it.opt("text") is String }
                ?.let {
                    // A missing or unparsable updated_at falls back to now.
                    LiveStream(
                        session,
                        it.getString("message_id"),
                        it.getString("text"),
                        it.optString("reasoning", ""),
                        it.optBoolean("done"),
                        it.optLong("revision"),
                        it.optBoolean("gap"),
                        runCatching { Instant.parse(it.optString("updated_at")).toEpochMilli() }
                            .getOrDefault(now),
                    )
                }
            // With no usable payload, the same-session snapshot is kept only while less than 120 s
            // old; otherwise null clears it.
            if (next == null) return sameSession?.takeIf { now - it.updatedAt < 120_000L }
            // A known revision is monotonic; a missing revision is only accepted when
            // time + message + body still move forward.
            if (sameSession != null) {
                // Once a revision is known, an incoming revision of 0 is always stale, since 0 <=
                // stored. Example: stored 5, incoming 5 or 3 is rejected and 6 is accepted.
                val stale = (sameSession.revision > 0 && next.revision <= sameSession.revision) ||
                    (next.revision == 0L && next.run {
                        updatedAt < sameSession.updatedAt || (
                            messageId == sameSession.messageId && (
                                text.length < sameSession.text.length ||
                                    (sameSession.done && !done)))
                    })
                if (stale) return sameSession
            }
            return next
        }
    }
}
