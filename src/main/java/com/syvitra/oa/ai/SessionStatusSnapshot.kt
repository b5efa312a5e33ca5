/*
 * Merges command-status snapshots for the loaded instance into AppState and derives per-session
 * labels and activity times from that state. The snapshot merge records the revision, the merged
 * command list and each session's latest observed timestamp. sessionExecutionLabel and
 * sessionFamilyActivity then read this state back through a SessionTree, rolling sessions up to
 * their root. Stored status from a different instance is never reused.
 */
package com.syvitra.oa.ai

internal fun AppState.withSessionStatusSnapshot(
    instanceId: Int,
    items: List<Command>,
    revision: Long,
    sessionId: String? = null,
    incremental: Boolean = false,
): AppState {
    // A snapshot for an instance other than the loaded one is dropped with state unchanged.
    if (instance?.id != instanceId) return this
    // Stale guard: with stored revision 7, an incoming revision 5 is ignored, while an equal
    // revision is applied again.
    if (sessionListStatusInstanceId == instanceId && revision < sessionListStatusRevision) return this
    val previous = if (sessionListStatusInstanceId == instanceId) sessionListCommands else emptyList()
    // A full snapshot replaces either the refreshed session's commands or everything.
    val retained = if (incremental) previous else {
        if (sessionId != null) previous.filterNot { it.sessionId == sessionId } else emptyList()
    }
    // Items come first, so distinctBy keeps the fresh copy when an id appears in both lists.
    val commands = (items + retained).distinctBy { it.id }
    val activity = when {
        sessionListStatusInstanceId == instanceId -> sessionCommandActivity.toMutableMap()
        else -> mutableMapOf()
    }
    items.filter { it.sessionId.isNotBlank() }.forEach { command ->
        val ts = maxOf(command.createdAt.normalizeEpochMillis(), command.startedAt)
        // Activity only grows: normalized createdAt 1000 and startedAt 1500 give 1500, but a
        // stored 2000 stays 2000.
        if (ts > 0) activity[command.sessionId] = maxOf(activity[command.sessionId] ?: 0L, ts)
    }
    return copy(
        sessionListStatusInstanceId = instanceId,
        sessionListStatusRevision = revision,
        sessionCommandActivity = activity,
        sessionListCommands = commands,
        sessionListStatusError = "",
    )
}

internal fun Command.runningForList(now: Long = System.currentTimeMillis()): Boolean {
    if (!running) return false
    // With no recorded start time, the running flag is trusted as is.
    if (startedAt <= 0) return true
    // Only counts as running while the start time lies within this range around now.
    return (now - startedAt) in (-60_000L..30_000L)
}

internal fun AppState.sessionExecutionLabel(id: String, tree: SessionTree = SessionTree(sessions)): String? {
    if (sessionRunningForList(id, tree)) return "\u6267\u884c\u4e2d"
    val family = tree.root(id)
    // The newest command is picked by highest id across the whole family sharing this root, not
    // just this session.
    val latest = commandsForSessionList().filter {
        it.sessionId.isNotBlank() && tree.root(it.sessionId) == family
    }.maxByOrNull { it.id }
    // Branches are checked in order, so a queued command wins over failed or cancelled markers.
    return when {
        latest?.queued == true -> if (latest.paused) "\u961f\u5217\u6682\u505c" else "\u6392\u961f\u4e2d"
        latest?.failed == true -> "\u6267\u884c\u5931\u8d25"
        latest?.status == "cancelled" || latest?.engineOutcome == "cancelled" -> "\u5df2\u53d6\u6d88"
        latest?.running == true -> "\u72b6\u6001\u5f85\u6838\u9a8c"
        latest?.engineOutcome == "succeeded" || (latest?.status == "done" && latest.finishedSeen) -> "\u5df2\u5b8c\u6210"
        else -> null
    }
}

internal fun AppState.sessionFamilyActivity(tree: SessionTree = SessionTree(sessions)): Map<String, Long> {
    val out = linkedMapOf<String, Long>()
    tree.rows.forEach { session ->
        val root = tree.root(session.id)
        out[root] = maxOf(out[root] ?: 0L, session.updatedAt)
    }
    // Command activity counts only when it was recorded for the currently loaded instance.
    if (sessionListStatusInstanceId == instance?.id) {
        sessionCommandActivity.forEach { (sessionId, observed) ->
            val root = tree.root(sessionId)
            out[root] = maxOf(out[root] ?: 0L, observed)
        }
    }
    return out
}
