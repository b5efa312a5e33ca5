/*
 * Decides which list view a session belongs to from its last update time, an archive stamp and a
 * protected flag. Archiving wins unless the session is protected. Protected sessions and those
 * updated within 30 days are active, while older unprotected ones are history. Trash depends only
 * on retention state. summarize counts these buckets over non-trashed sessions.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

object SessionLifecycle {
    const val DAY_MILLIS = 24 * 60 * 60 * 1000L
    const val ACTIVE_DAYS = 30

    /**
     * An update after the stamp ends archiving implicitly: with archivedAt = 100 and updatedAt =
     * 150, this returns false.
     */
    fun archived(session: Session, archivedAt: Long, protected: Boolean): Boolean =
        archivedAt > 0 && !protected && session.updatedAt <= archivedAt

    fun trashed(session: Session): Boolean = setOf(
        "trash", "deleting", "verifying", "purged",
    ).contains(session.retentionState)

    fun active(
        session: Session,
        archivedAt: Long,
        protected: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        if (archived(session, archivedAt, protected)) return false
        // When the update time is unknown, an unprotected session is not active, and history
        // excludes it too, so it shows in neither view.
        if (session.updatedAt <= 0) return protected
        // The limit is 30 × 86,400,000 = 2,592,000,000 ms and is inclusive, so exactly 30 days is
        // still active; history starts strictly after that.
        return protected || now - session.updatedAt <= ACTIVE_DAYS * DAY_MILLIS
    }

    fun history(
        session: Session,
        archivedAt: Long,
        protected: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Boolean = session.updatedAt > 0 &&
        !archived(session, archivedAt, protected) &&
        !protected &&
        now - session.updatedAt > ACTIVE_DAYS * DAY_MILLIS

    fun matches(
        session: Session,
        view: SessionView,
        archivedAt: Long,
        protected: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Boolean = when (view) {
        SessionView.ACTIVE -> active(session, archivedAt, protected, now)
        SessionView.HISTORY -> history(session, archivedAt, protected, now)
        SessionView.ARCHIVED -> archived(session, archivedAt, protected)
        SessionView.ALL -> !trashed(session)
        SessionView.TRASH -> trashed(session)
        // The marker views are narrowed further by the list that knows pins, unread and attention.
        else -> !trashed(session)
    }

    fun summarize(
        sessions: List<Session>,
        archivedAt: (Session) -> Long,
        protected: (Session) -> Boolean,
        now: Long = System.currentTimeMillis(),
    ): Triple<Long, Long, Long> {
        var active = 0L
        var archived = 0L
        sessions.forEach { session ->
            if (trashed(session)) return@forEach
            // The first match wins, so an archived session is never also counted as active, and
            // history sessions fall into neither count.
            when {
                SessionLifecycle.archived(session, archivedAt(session), protected(session)) -> archived++
                active(session, archivedAt(session), protected(session), now) -> active++
            }
        }
        val visible = sessions.count { !trashed(it) }.toLong()
        // The results are, in order, non-trashed total, active and archived.
        return Triple(visible, active, archived)
    }
}

/**
 * A missing key or non-numeric value gives 0. Numbers are truncated, so 12.5 gives 12, but the
 * string "12.5" fails to parse and gives 0.
 */
fun JSONObject.optLongObject(key: String): Long {
    val value = opt(key)
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0
        else -> 0
    }
}
