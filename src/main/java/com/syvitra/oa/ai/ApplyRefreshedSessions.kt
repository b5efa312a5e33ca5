/*
 * Applies a fetched session page to the view model's state, provided the instance and identity are
 * unchanged, then selects an entry session if none is selected yet.
 */
package com.syvitra.oa.ai

internal fun applyRefreshedSessions(
    gen: Long, viewModel: AppViewModel, identity: Settings.AuthSnapshot,
    refreshOnly: Boolean, page: List<Session>, previousList: List<Session>,
    selection: Long, instance: Instance,
) {
    if (gen != viewModel.generation.instance || !viewModel.settings.isCurrent(identity)) return
    // On a refresh, distinctBy keeps the first entry for each id, so a session on the new page
    // replaces its older copy; the result is sorted newest first.
    val next = if (refreshOnly) (page + previousList).distinctBy { it.id }
        .sortedByDescending { it.updatedAt } else page
    viewModel.state.value = viewModel.state.value.withSessionSnapshot(next)
        .copy(listRefreshing = false, loadingSessions = false)
    if (viewModel.generation.session == selection && viewModel.state.value.session == null) {
        // A pending notification target for this instance takes priority over the stored entry
        // session, and only the fresh page is searched.
        val targetId = viewModel.notificationTarget?.takeIf { it.first == instance.id }?.second
            ?: viewModel.settings.getEntrySession(instance.id)
        page.firstOrNull { it.id == targetId && viewModel.isSessionDirectoryAuthorized(it) }
            ?.let(viewModel::selectSession)
    }
}
