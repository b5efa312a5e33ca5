/*
 * Filters managed servers by a search keyword, keeps every ancestor of a match, and groups the
 * survivors by the group name of each server's root. Each group is flattened depth-first into
 * indented rows. Sections are ordered with the blank-group fallback last, then by rank, then by
 * Chinese collation.
 */
package com.syvitra.oa.ai

import java.text.Collator
import java.util.Locale

fun serverLibrary(items: List<ManagedServer>, query: String): List<ServerLibrarySection> {
    val byId = items.associateBy { it.id }
    // Follows parentServerId until the parent is not in the list; seen ends the walk when the
    // chain loops.
    fun root(server: ManagedServer): ManagedServer {
        var current = server
        val seen = linkedSetOf<Int>()
        while (seen.add(current.id)) {
            val parent = byId[current.parentServerId] ?: return current
            current = parent
        }
        // Parent chain forms a cycle: the member with the lowest id acts as root.
        return seen.dropWhile { it != current.id }.mapNotNull(byId::get).minBy { it.id }
    }
    val keyword = query.trim().lowercase()
    val visible = linkedSetOf<Int>()
    items.forEach { server ->
        val text = listOf(
            server.name,
            server.label,
            server.host,
            server.containerName,
            server.region,
            root(server).groupName,
            server.projects.toString(),
        ).joinToString(" ").lowercase()
        // A blank query skips this check, so every server is kept.
        if (keyword.isNotBlank() && text.contains(keyword).not()) return@forEach
        visible += server.id
        // Keep the ancestors of a match visible as well.
        var parentId = server.parentServerId
        val guard = mutableSetOf(server.id)
        // Ids of zero or less mean no parent, so a chain 5, 3, 1, 0 also marks 3 and 1 visible.
        while (parentId > 0 && guard.add(parentId)) {
            val parent = byId[parentId] ?: break
            visible += parentId
            parentId = parent.parentServerId
        }
    }
    val source = items.filter { it.id in visible }
    return source.groupBy { root(it).groupName.ifBlank { "未分组" } }.map { (name, group) ->
        val groupById = group.associateBy { it.id }
        val groupSeen = linkedSetOf<Int>()
        val out = mutableListOf<ServerTreeRow>()

        fun walk(server: ManagedServer, depth: Int) {
            // Each server is emitted at most once per section, which also stops cycles.
            if (groupSeen.add(server.id).not()) return
            out += ServerTreeRow(server, depth.coerceAtMost(4))
            group.filter { it.parentServerId == server.id && it.id != server.id }.forEach {
                walk(it, depth + 1)
            }
        }

        // Starts from members whose parent is outside the group or is themselves; the next pass
        // picks up members reachable only through a cycle.
        group.filter { it.parentServerId !in groupById || it.parentServerId == it.id }
            .forEach { walk(it, 0) }
        group.forEach { walk(it, 0) }
        ServerLibrarySection(
            name = name,
            rank = group.minOf { root(it).groupSort },
            rows = out,
        )
    }.sortedWith { a, b ->
        when {
            a.name == "未分组" != (b.name == "未分组") -> if (a.name == "未分组") 1 else -1
            a.rank != b.rank -> a.rank.compareTo(b.rank)
            else -> Collator.getInstance(Locale.CHINA).compare(a.name, b.name)
        }
    }
}
