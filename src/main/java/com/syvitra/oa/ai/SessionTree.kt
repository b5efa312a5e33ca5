/*
 * Indexes sessions by id and by parent, so callers can walk parent chains upward and child
 * subtrees downward. Every walk keeps a seen set, so cyclic parent links end the loop instead of
 * repeating forever.
 */
package com.syvitra.oa.ai

class SessionTree(val rows: List<Session>) {
    private val byId = rows.associateBy { it.id }
    private val children = rows.groupBy { it.parentId }

    fun descendants(id: String): List<String> {
        val out = mutableListOf<String>(); val seen = mutableSetOf(id)
        fun visit(parent: String) {
            // The seen set stops revisits, so the start id and any cycle back to it are never
            // output.
            children[parent].orEmpty().forEach { child ->
                if (seen.add(child.id)) { out += child.id; visit(child.id) }
            }
        }
        visit(id); return out
    }

    fun root(id: String): String {
        val seen = linkedSetOf<String>(); var current = id
        // A parent missing from rows makes the current row the root; for a cycle a→b→a the loop
        // ends and returns the original id.
        while (seen.add(current)) {
            val parent = byId[current]?.parentId ?: return current
            if (parent !in byId) return current
            current = parent
        }
        return id
    }

    fun depth(id: String): Int {
        val seen = linkedSetOf<String>(); var current = id; var value = 0
        while (seen.add(current)) {
            // Counts parent links climbed, stopping at a null or unloaded parent or when a cycle
            // repeats.
            val parent = byId[current]?.parentId ?: return value
            if (parent !in byId) return value
            current = parent; value++
        }
        return value
    }

    /**
     * Checks the root and all of its descendants, so any active member marks the whole family.
     */
    fun running(id: String, active: Set<String>): Boolean =
        listOf(root(id)).plus(descendants(root(id))).any { it in active }

    fun visible(showChildren: Boolean, query: String): List<Session> {
        val out = mutableListOf<Session>(); val seen = mutableSetOf<String>()
        fun append(row: Session) {
            if (!seen.add(row.id)) return
            out += row
            children[row.id].orEmpty().forEach(::append)
        }
        // The first pass walks depth-first from rows whose parent is absent or unloaded; the
        // second adds rows reachable only through cycles.
        rows.filter { it.parentId !in byId }.forEach(::append)
        rows.forEach(::append)
        return out.filter { session ->
            (showChildren || session.parentId.isNullOrBlank()) &&
                (query.isBlank() || session.title.contains(query, true) || session.id.contains(query, true))
        }
    }

    fun humanRoots(automatic: (Session) -> Boolean): List<Session> =
        rows.filter { it.parentId.isNullOrBlank() && !automatic(it) }
}
