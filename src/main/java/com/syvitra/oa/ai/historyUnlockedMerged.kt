/*
 * Applies a merged history result for the current session. It resets the failure backoff, stores
 * the raw messages and the cursor, and replaces the visible messages and receipts. It then caches
 * the receipts by instance and session. Receipts that were uncertain or submitting before the
 * merge are reconciled against the commands, and each one that settles is read back.
 */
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
    viewModel.historyFailures = 0
    viewModel.historyRetryAt = 0L
    viewModel.rawMessages = mergedRaw
    // These are captured before the state replacement below rewrites sendReceipts.
    val lost = viewModel.state.value.sendReceipts.filter { it.phase == "uncertain" || it.phase == "submitting" }
    // A trimmed window sets the cursor to the history-head marker, so history is not marked
    // complete. Otherwise the given cursor is kept, and a null or blank cursor marks history
    // complete.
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
    // This is cached after the state update, so the stored list is the filtered one.
    viewModel.receiptCache[viewModel.receiptKey(sourceInstance, sourceSession)] =
        viewModel.state.value.sendReceipts
    // As in loadCommands, a lost send that the commands now confirm is read back, which also drops its pending snapshot.
    reconcileSendReceipts(lost, viewModel.state.value.commands).filter { it.phase != "uncertain" && it.phase != "submitting" }
        .forEach { viewModel.acceptSendReadback(sourceInstance, sourceSession, it, gen, viewModel.settings.snapshot()) }
}
