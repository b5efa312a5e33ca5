/*
 * Fills an empty transcript with cached history before the regular load arrives. It reads the
 * local transcript cache when a positive revision is given, and falls back to the server's history
 * cache. It projects the rows into visible messages and installs them on the main thread. Failures
 * are swallowed, while cancellation propagates.
 */
package com.syvitra.oa.ai

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

internal class AppViewModelPreviewHistory(
    private val revision: Long,
    private val viewModel: AppViewModel,
    private val owner: Settings.AuthSnapshot,
    private val instance: Int,
    private val session: Session,
    private val gen: Long,
) {
    suspend fun run() {
        try {
            // A revision of zero or less skips the local cache entirely.
            val cached = if (revision > 0) {
                viewModel.transcriptCache.read(viewModel.dataScope(owner), instance, session.id, expectedRevision = revision)
            } else null
            // runInterruptible lets cancellation interrupt this blocking server call.
            val cachedJson = if (cached == null) runInterruptible { viewModel.api.historyCache(instance, session.id, owner) } else null
            val visible = cached?.rows?.let { MessageProjector.project(it) }
                ?: cachedJson?.takeUnless { it.optBoolean("stale", true) }
                    ?.optJSONArray("messages")?.let { MessageProjector.projectServerCache(it) }
                ?: emptyList()
            if (visible.isEmpty()) return
            withContext(Dispatchers.Main) {
                // State may have changed during the reads, so the preview applies only to the same
                // session, still empty and never synced.
                if (
                    gen != viewModel.generation.session ||
                    !viewModel.settings.isCurrent(owner) ||
                    viewModel.state.value.instance?.id != instance ||
                    viewModel.state.value.session?.id != session.id ||
                    viewModel.state.value.messages.isNotEmpty() ||
                    viewModel.state.value.lastSyncedAt != 0L
                ) return@withContext
                viewModel.state.value = viewModel.state.value.copy(
                    messages = visible,
                    loadingMessages = false,
                    historyFromCache = true,
                    historyComplete = cached?.cursor?.isBlank()
                        ?: (cachedJson?.optBoolean("has_more", false)?.not() ?: true),
                )
                // Cached rows count as held history, so the first load stops where they begin.
                cached?.let { c -> viewModel.rawMessages = List(c.rows.length()) { c.rows.getJSONObject(it) } }
            }
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed as an ordinary preview
            // failure.
            throw error
        } catch (error: Exception) {
            // A failed preview is ignored; the regular history load still runs.
        }
    }
}
