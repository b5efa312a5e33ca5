/*
 * Commits a merged page of older history to the view model. It does nothing if the session
 * generation changed while the page was loading.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

internal fun applyMergedOlderHistory(
    gen: Long, viewModel: AppViewModel,
    mergedRaw: List<JSONObject>, page: HistoryPage,
    projected: List<ChatMessage>,
) {
    if (gen != viewModel.generation.session) return
    viewModel.rawMessages = mergedRaw
    viewModel.expandedHistory = true
    // A blank cursor becomes null, and a null cursor marks the history as complete.
    viewModel.messageCursor = page.nextCursor.ifBlank { null }
    viewModel.state.value = viewModel.state.value.copy(messages = projected, loadingOlder = false, historyComplete = viewModel.messageCursor.isNullOrBlank())
}
