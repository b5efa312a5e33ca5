/*
 * Shows a recently cached session catalog while the live list is still loading. It first waits for
 * the workspace check and returns early if a list already exists, the workspace is unverified, or
 * the instance or identity has changed. It then reads and parses the cache and publishes the
 * result on the main thread.
 */
package com.syvitra.oa.ai

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun loadCachedSessions(
    workspaceJob: Job, previousList: List<Session>,
    workspaceVerified: Ref.BooleanRef,
    gen: Long, viewModel: AppViewModel, identity: Settings.AuthSnapshot, instance: Instance,
) {
    workspaceJob.join()
    if (previousList.isNotEmpty() || !workspaceVerified.element || gen != viewModel.generation.instance || !viewModel.settings.isCurrent(identity)) return
    // The cached catalog is only used while it is at most five minutes old.
    val cached =
        viewModel.catalogCache.read(viewModel.dataScope(identity), instance.id, "catalog")
            ?.takeIf { System.currentTimeMillis() - it.savedAt in 0..300_000 }
    val rows = cached?.rows
    // If any row fails to parse, the whole cached list is dropped instead of keeping only some
    // rows.
    val cachedSessions = runCatching {
        rows?.let { r -> (0 until r.length()).map { Session.from(r.getJSONObject(it)) } }.orEmpty()
    }.getOrDefault(emptyList())
    withContext(Dispatchers.Main) {
        // The checks are repeated on Main because the read may have outlasted a switch. The cache
        // only fills an empty, incomplete list, and loadingSessions stays true.
        if (cachedSessions.isNotEmpty() && gen == viewModel.generation.instance && viewModel.settings.isCurrent(identity) && viewModel.state.value.sessions.isEmpty() && !viewModel.state.value.sessionsComplete) {
            viewModel.state.value = viewModel.state.value.withSessionSnapshot(
                cachedSessions.filter(viewModel::isSessionDirectoryAuthorized)
            ).copy(loadingSessions = true)
        }
    }
}
