package com.syvitra.oa.ai

fun AppState.commandsForSessionList(): List<Command> {
    val current = instance
    return if (current != null && sessionListStatusInstanceId == current.id) sessionListCommands else commands
}

/** Root-grouped paused queue counts. */
fun AppState.pausedQueueCounts(tree: SessionTree = SessionTree(sessions)): Map<String, Int> {
    if (instance == null) return emptyMap()
    return commandsForSessionList()
        .asSequence()
        .filter { it.queued && it.paused && it.sessionId.isNotBlank() }
        .groupingBy { tree.root(it.sessionId) }
        .eachCount()
}

/** A thread is running when its root has live backend work. */
fun AppState.sessionRunningForList(id: String, tree: SessionTree = SessionTree(sessions)): Boolean {
    val root = tree.root(id)
    if (tree.running(root, instance?.activeSessionIds.orEmpty().toSet())) return true
    if (sending && session?.id?.let { tree.root(it) } == root) return true
    return commandsForSessionList().any {
        it.runningForList() && it.sessionId.isNotBlank() && tree.root(it.sessionId) == root
    }
}

/** Map-backed comparator: orders many rows without repeated source-list scans or pin callbacks. */
fun AppState.prioritizeSessionRows(
    members: List<Session>,
    tree: SessionTree = SessionTree(sessions),
    pinned: (String) -> Boolean,
): List<Session> {
    val running = instance?.activeSessionIds.orEmpty()
        .filter { it.isNotBlank() }.mapTo(mutableSetOf()) { tree.root(it) }
    commandsForSessionList().forEach {
        if (it.runningForList() && it.sessionId.isNotBlank()) running += tree.root(it.sessionId)
    }
    if (sending) session?.id?.takeIf { it.isNotBlank() }?.let { current -> running += tree.root(current) }
    val latest = mergeCompletionWatermarks(
        if (instance?.id == completionInstanceId) completionLatest else emptyMap(),
        CompletionSnapshot.of(commandsForSessionList())
    )
    val viewed = if (instance?.id == completionInstanceId) completionViewed else emptyMap()
    val unread = latest.filter { (key, value) -> value > (viewed[key] ?: 0L) }
        .keys.mapTo(mutableSetOf()) { tree.root(it) }
    val activity = sessionFamilyActivity(tree)
    val pins = members.associate { it.id to pinned(it.id) }
    return members.sortedWith(
        compareBy<Session> { pins[it.id] != true }
            .thenBy { !running.contains(tree.root(it.id)) }
            .thenBy { !unread.contains(tree.root(it.id)) }
            .thenByDescending { activity[tree.root(it.id)] ?: it.updatedAt }
    )
}
