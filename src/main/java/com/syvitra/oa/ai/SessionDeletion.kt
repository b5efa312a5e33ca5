/*
 * Merges fresh session rows from the server with local deletion tombstones keyed by session id,
 * and validates a server trash receipt. Rows whose ids have no tombstone pass through untouched.
 * The function returns an updated tombstone map alongside the merged rows.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

data class SessionDeletion(val generation: Long, val phase: SessionDeletionPhase)

fun AppState.withSessionSnapshot(rows: List<Session>): AppState {
    val tombstones = sessionDeletions.toMutableMap()
    val merged = rows.map { session ->
        val tombstone = tombstones[session.id] ?: return@map session
        when (tombstone.phase) {
            SessionDeletionPhase.TRASHING -> session
            // Promotes the tombstone to CONFIRMED only when SessionLifecycle.trashed holds and the
            // row's generation exceeds the tombstone's. For example, tombstone 4 and a trashed row
            // at 5 give CONFIRMED at 5; the row itself is unchanged.
            SessionDeletionPhase.VERIFYING -> {
                if (SessionLifecycle.trashed(session) && session.retentionGeneration > tombstone.generation) {
                    tombstones[session.id] = SessionDeletion(
                        session.retentionGeneration,
                        SessionDeletionPhase.CONFIRMED,
                    )
                }
                session
            }
            // Drops the tombstone once the server has caught up, meaning a newer generation or the
            // same one already trashed. Otherwise the row is shown as trash at the tombstone's
            // generation.
            SessionDeletionPhase.CONFIRMED -> {
                if (
                    session.retentionGeneration > tombstone.generation ||
                    session.retentionGeneration == tombstone.generation && SessionLifecycle.trashed(session)
                ) {
                    tombstones.remove(session.id)
                    session
                } else {
                    session.copy(
                        retentionState = "trash",
                        retentionGeneration = tombstone.generation,
                    )
                }
            }
        }
    }
    return copy(sessions = merged, sessionDeletions = tombstones)
}

/**
 * Throws unless the receipt names this id, has state "trash" and carries a generation above
 * previous. A missing generation reads as -1, so it fails for any previous of -1 or more.
 */
fun confirmedTrashGeneration(receipt: JSONObject, id: String, previous: Long): Long {
    check(
        receipt.optString("session_id") == id &&
            receipt.optString("state") == "trash" &&
            receipt.optLong("generation", -1) > previous,
    ) { "\u5220\u9664\u56de\u6267\u4e0d\u5b8c\u6574\uff0c\u8bf7\u6838\u9a8c\u539f\u7ed3\u679c\uff0c\u4e0d\u8981\u91cd\u590d\u63d0\u4ea4" }
    return receipt.getLong("generation")
}
