/*
 * Applies a finished session-list load to the state, dropping it if a newer instance load has
 * started or the account has changed. It records the verified catalog when workspace info was
 * already verified for this load. It then picks which session stays selected and resolves any
 * pending notification target.
 */
package com.syvitra.oa.ai

import kotlin.jvm.internal.Ref

internal fun AppViewModel.applyLoadedSessions(
    gen: Long, identity: Settings.AuthSnapshot, workspaceVerified: Ref.BooleanRef, instance: Instance,
    list: List<Session>, selection: Long, target: Pair<Int, String>?
) {
    // Ignore results from a superseded load or a changed account
    if (gen != generation.instance || !settings.isCurrent(identity)) return
    // The flag is set only by applyWorkspaceInfo for this load, and the catalog maps each session
    // id to its updatedAt.
    if (workspaceVerified.element) verifiedCatalog = Triple(catalogScope(identity), instance.id, list.associate { it.id to it.updatedAt })
    readRecovery.succeeded("sessions", gen.toString())
    state.value = state.value.withSessionSnapshot(list).copy(
        loadingSessions = false, sessionsComplete = true
    )
    val sessions = state.value.sessions
    val entrySession = settings.getEntrySession(instance.id)
    // Prefer the notification target, then the current session, then the remembered entry session
    var keep = sessions.find { it.id == target?.second && isSessionDirectoryAuthorized(it) }
    if (keep == null) keep = state.value.session?.let { current -> sessions.find { it.id == current.id && isSessionDirectoryAuthorized(it) } }
    if (keep == null) keep = sessions.find { it.id == entrySession && isSessionDirectoryAuthorized(it) }
    // The selection changed while loading: stay with whatever is selected now
    if (generation.session != selection) {
        keep = sessions.find { it.id == state.value.session?.id && isSessionDirectoryAuthorized(it) }
    }
    if (keep != null) {
        selectSession(keep)
    } else {
        // When no authorized session matches, the session and its messages are cleared.
        state.value = state.value.copy(session = null, messages = emptyList())
    }
    target?.let {
        // The pending target is consumed here on every outcome.
        notificationTarget = null
        when {
            keep?.id == it.second -> {
                state.value = state.value.copy(openChatSession = keep?.id)
            }
            // The target exists and is authorized but was not kept, for example because the
            // selection changed, so no chat is opened and no error is set.
            sessions.any { s -> s.id == it.second && isSessionDirectoryAuthorized(s) } -> {}
            else -> state.value = state.value.copy(error = "通知对应的会话已删除或当前账号无权访问")
        }
    }
}
