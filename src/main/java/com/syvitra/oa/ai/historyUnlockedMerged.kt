package com.syvitra.oa.ai

import org.json.JSONObject

suspend fun historyUnlockedMerged(
    gen: Long,
    viewModel: AppViewModel,
    mergedRaw: List<JSONObject>,
    window: RecentConversation.Window,
    mergedCursor: String?,
    merged: List<ChatMessage>,
    completionBeforeRead: Long,
    completionReadsBefore: Map<String, Long>,
    sourceInstance: Int,
    sourceSession: String,
) {
    if (gen != viewModel.generation.session) return
    // Success resets the retry backoff.
    viewModel.historyFailures = 0
    viewModel.historyRetryAt = 0L
    viewModel.rawMessages = mergedRaw
    // A trimmed window pages from the history-head marker instead of the server cursor.
    viewModel.messageCursor = if (window.trimmed) "@history-head:" else mergedCursor
    viewModel.state.value = viewModel.state.value.copy(
        messages = merged, historyFromCache = false,
        loadingMessages = false,
        loadingOlder = false,
        sendReceipts = visibleSendReceipts(
            viewModel.state.value.sendReceipts,
            merged,
            viewModel.state.value.commands,
        ),
        historyComplete = viewModel.messageCursor.isNullOrBlank(),
        lastSyncedAt = System.currentTimeMillis(),
        historySyncError = "",
        historyCompletionRead = completionBeforeRead,
        historyCompletionReads = completionReadsBefore,
    )
    // Keyed by the session this history was loaded for, which the caller passes in.
    viewModel.receiptCache[viewModel.receiptKey(sourceInstance, sourceSession)] =
        viewModel.state.value.sendReceipts
}
