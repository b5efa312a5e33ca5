/*
 * Shows preview messages, but only if the generation, instance and session still match the ones
 * the preview came from.
 */
package com.syvitra.oa.ai

suspend fun historyUnlockedPreview(
    gen: Long,
    viewModel: AppViewModel,
    sourceInstance: Int,
    sourceSession: String,
    preview: List<ChatMessage>,
    first: Boolean,
) {
    if (gen != viewModel.generation.session) return
    val currentInstance = viewModel.state.value.instance ?: return
    val currentSession = viewModel.state.value.session ?: return
    if (currentInstance.id != sourceInstance || currentSession.id != sourceSession) return
    // An empty preview leaves loadingMessages as it was. A non-first preview clears loading but
    // keeps the current messages.
    if (preview.isNotEmpty()) {
        viewModel.state.value = viewModel.state.value.copy(
            messages = if (first) preview else viewModel.state.value.messages,
            loadingMessages = false,
        )
    }
}
