/*
 * Records a failed history sync for the current session. It counts the failure and sets the next
 * retry time. When access was denied, it also clears the raw messages, the cursor, the visible
 * messages and the session's entry in the verified catalog.
 */
package com.syvitra.oa.ai

suspend fun historyUnlockedDenied(
    gen: Long,
    viewModel: AppViewModel,
    identity: Settings.AuthSnapshot,
    denied: Boolean,
    sourceSession: String,
) {
    if (gen != viewModel.generation.session || !viewModel.settings.isCurrent(identity)) return
    viewModel.historyFailures += 1
    // Each failure adds 5 s, up to a 60 s cap. The third failure waits 15 s; the twelfth and later
    // wait 60 s.
    viewModel.historyRetryAt = System.currentTimeMillis() +
        minOf(60_000L, viewModel.historyFailures * 5_000L)
    val current = viewModel.state.value
    if (denied) {
        viewModel.historyPreviewJob?.cancel()
        viewModel.rawMessages = emptyList()
        viewModel.messageCursor = null
        // Only the third set loses the session; a null set stays null.
        viewModel.verifiedCatalog = viewModel.verifiedCatalog?.let { catalog ->
            Triple(catalog.first, catalog.second, catalog.third?.minus(sourceSession))
        }
    }
    viewModel.state.value = current.copy(
        messages = if (denied) emptyList() else current.messages,
        historyFromCache = if (denied) false else current.historyFromCache,
        loadingMessages = false,
        loadingOlder = false,
        historySyncError = if (denied) "当前会话已不可访问，已清除本地预览，请刷新会话列表。"
        else if (current.messages.isNotEmpty() && viewModel.historyFailures < 3) ""
        else "聊天记录同步暂未成功，已保留现有内容；正在自动恢复。",
    )
}
