/*
 * Immutable grouping state for the session list, where every operation returns a changed copy that
 * the caller has to keep. Groups carry their display order and collapse flag, and assignments map
 * a root session id to a group id. groupFor resolves any session through its tree root and yields
 * an empty string once the group is gone. Pins (session id to group id) and archive stamps
 * interact: pinning clears the archive stamp, archiving drops the pin, and removing a group or
 * moving a root prunes pins tied to it.
 */
package com.syvitra.oa.ai

import java.util.UUID

data class SessionGroups(
    val groups: List<SessionGroup> = emptyList(),
    val assignments: Map<String, String> = emptyMap(),
    val revision: Long = 0,
    val pinned: Map<String, String> = emptyMap(),
    val archived: Map<String, Long> = emptyMap(),
    val workSessionIds: Map<String, Long> = emptyMap(),
    val todos: Map<String, Boolean> = emptyMap(),
) {
    companion object {
        /**
         * Pin value that move keeps for the root even when its group changes.
         */
        const val AUTOMATIC_GROUP = "oa:automatic-tasks"
    }
    /**
     * A null id appends a new group with a random UUID; otherwise the matching group is renamed,
     * and an unknown id leaves the list unchanged. The duplicate check skips the group itself, so
     * renaming a group to its current name passes.
     */
    fun rename(id: String?, name: String): SessionGroups {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty() && trimmed.length <= 40) { "分组名称须为1至40字" }
        require(groups.none { it.id != id && it.name == trimmed }) { "分组名称已存在" }
        val updated = if (id == null) groups + SessionGroup(UUID.randomUUID().toString(), trimmed)
        else groups.map { if (it.id == id) it.copy(name = trimmed) else it }
        return copy(groups = updated)
    }
    /**
     * Assignments and pins pointing at the removed group are dropped, so those sessions become
     * ungrouped; archive stamps are untouched.
     */
    fun remove(id: String): SessionGroups = copy(
        groups = groups.filterNot { it.id == id },
        assignments = assignments.filterValues { it != id },
        pinned = pinned.filterValues { it != id },
    )
    fun move(root: String, target: String): SessionGroups {
        // An empty target unassigns the root.
        val next = if (target.isEmpty()) assignments - root else assignments + (root to target)
        // Keeps other sessions' pins; the root keeps an automatic pin or a pin to its new group, if that group still exists
        val placements = pinned.filter { (key, value) -> key != root || value == AUTOMATIC_GROUP || (next[root] == value && groups.any { it.id == value }) }
        return copy(assignments = next, pinned = placements)
    }
    fun toggle(id: String): SessionGroups = copy(groups = groups.map {
        if (it.id == id) it.copy(collapsed = !it.collapsed) else it
    })
    /**
     * Example: groups [a, b, c] with reorder("a", 2) removes a to give [b, c], then inserts it at
     * index 2 to give [b, c, a]. An unknown id or an out-of-range destination returns this
     * unchanged.
     */
    fun reorder(id: String, offset: Int): SessionGroups {
        val mutable = groups.toMutableList()
        val current = mutable.indexOfFirst { it.id == id }
        val destination = current + offset
        if (current < 0 || destination !in mutable.indices) return this
        mutable.add(destination, mutable.removeAt(current))
        return copy(groups = mutable)
    }
    fun groupFor(session: Session, tree: SessionTree): String {
        val id = assignments[tree.root(session.id)]
        return id.takeIf { value -> groups.any { it.id == value } }.orEmpty()
    }
    /**
     * Toggling the same group again unpins. Pinning to another group repins and also restores the
     * session from the archive.
     */
    fun togglePin(sessionId: String, groupId: String): SessionGroups = if (pinned[sessionId] == groupId) {
        copy(pinned = pinned - sessionId)
    } else {
        copy(
            pinned = pinned + (sessionId to groupId),
            archived = archived - sessionId,
        )
    }
    fun isPinned(sessionId: String): Boolean = pinned.containsKey(sessionId)
    /**
     * 0 means not archived, which SessionLifecycle.archived treats as unset.
     */
    fun archivedAt(sessionId: String): Long = archived[sessionId] ?: 0L
    fun archive(sessionId: String, at: Long = System.currentTimeMillis()): SessionGroups = copy(
        pinned = pinned - sessionId,
        archived = archived + (sessionId to at),
    )
    fun restore(sessionId: String): SessionGroups = copy(archived = archived - sessionId)
    /**
     * 0 when no mapping exists.
     */
    fun workSessionId(sessionId: String): Long = workSessionIds[sessionId] ?: 0L
}
