package com.syvitra.oa.ai

/** Positive completion watermarks for a session and its descendants, scoped to the current server instance. */
fun AppState.completionHistorySnapshot(session: String): Map<String, Long> {
    val sessions = SessionTree(this.sessions).descendants(session) + session
    val server = instance
    val serverScoped = if (server != null && completionInstanceId == server.id) completionLatest else emptyMap()
    return mergeCompletionWatermarks(serverScoped, CompletionSnapshot.of(this.commandsForSessionList()))
        .filterKeys(sessions::contains)
        .filterValues { it > 0 }
}

/** Watermarks for the currently loaded transcript that are newer than what was already viewed. */
fun AppState.readableCompletionWatermarks(session: String, id: Long): Map<String, Long> {
    // Only a synced, non-cached, non-empty history of this same session counts.
    if (this.session?.id != session || lastSyncedAt <= 0 || historyFromCache || messages.isEmpty()) return emptyMap()
    val loaded = historyCompletionReads.ifEmpty {
        if (id > 0 && id <= historyCompletionRead) mapOf(session to id) else emptyMap()
    }
    val sessions = SessionTree(this.sessions).descendants(session) + session
    val server = instance
    val viewed = if (server != null && completionInstanceId == server.id) completionViewed else emptyMap()
    return loaded
        .filterKeys(sessions::contains)
        .filter { (key, value) -> value > 0 && value > (viewed[key] ?: 0L) }
}
