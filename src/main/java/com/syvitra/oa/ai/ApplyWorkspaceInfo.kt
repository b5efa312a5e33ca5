/*
 * Applies workspace info for a load and sets the shared flag so that applyLoadedSessions will
 * record a catalog. It then chooses the selected directory and publishes the permissions. If
 * session pages have already arrived, it records the catalog and may auto-select the notification
 * target or the entry session.
 */
package com.syvitra.oa.ai

import kotlin.jvm.internal.Ref

internal fun AppViewModel.applyWorkspaceInfo(
    gen: Long, identity: Settings.AuthSnapshot, workspaceVerified: Ref.BooleanRef,
    info: Pair<Triple<String?, List<EmployeeWorkspace>, Boolean>, Boolean>, instance: Instance,
    verifiedPages: Ref.ObjectRef<List<Session>>, selection: Long
) {
    if (gen != generation.instance || !settings.isCurrent(identity)) return
    // The Ref lets applyLoadedSessions and clearWorkspaceVerified see this flag for the same load.
    workspaceVerified.element = true
    readRecovery.succeeded("workspace", gen.toString())
    val workspaceInfo = info.first
    val defaultWorkspace = workspaceInfo.first
    val workspaces = workspaceInfo.second
    // A directory is kept only if it is the default one or still among the workspaces
    val currentDir = state.value.selectedDirectory?.takeIf { d -> d == defaultWorkspace || workspaces.any { it.path == d } }
    val cached = settings.getEntryDirectory(instance.id)?.takeIf { d -> d == defaultWorkspace || workspaces.any { it.path == d } }
    // The current directory wins, then the stored one, then the default; for example, if the
    // current directory was removed but the stored one is still listed, the stored one is chosen.
    val finalDir = currentDir ?: cached ?: defaultWorkspace
    settings.setEntryDirectory(instance.id, finalDir!!)
    state.value = state.value.copy(
        workspace = defaultWorkspace!!, canManageSessions = workspaceInfo.third, selectedDirectory = finalDir, employeeWorkspaces = workspaces, canReplyEmployees = info.second
    )
    if (verifiedPages.element.isNotEmpty()) {
        verifiedCatalog = Triple(catalogScope(identity), instance.id, verifiedPages.element.associate { it.id to it.updatedAt })
        // Auto-select only when nothing is selected and the user has not changed the selection
        // since the load began.
        if (generation.session == selection && state.value.session == null) {
            // The notification target counts only when it belongs to this instance.
            val target = notificationTarget?.takeIf { it.first == instance.id }
            val entrySession = target?.second ?: settings.getEntrySession(instance.id)
            verifiedPages.element.find { it.id == entrySession && isSessionDirectoryAuthorized(it) }?.let(::selectSession)
        }
    }
}
