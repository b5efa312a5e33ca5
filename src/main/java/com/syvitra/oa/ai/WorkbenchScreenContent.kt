package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.unit.dp

/**
 * The MutableState arguments are written from callbacks here, so the caller owns and observes
 * them.
 */
@Composable
@Suppress("LongMethod")
internal fun BoxScope.WorkbenchScreenContent(
    appState: AppState,
    displaySessions: List<Session>,
    onOpenProjects: (() -> Unit)?,
    sessionList: SessionListEnhancements?,
    sessionView: MutableState<SessionView>,
    sessionListVm: SessionListViewModel,
    vm: AppViewModel,
    onOpenChat: () -> Unit,
    search: MutableState<String>,
    directoryOptions: List<EmployeeWorkspace>,
    selectedDirectory: String,
    directoryPickerOpen: MutableState<Boolean>,
    tree: SessionTree,
    pausedCounts: Map<String, Int>,
    menuFor: MutableState<Session?>,
    moveSession: MutableState<(() -> Unit)?>,
) {
    // Show the spinner only while loading with nothing to show yet. A reload that already has
    // sessions keeps the list on screen instead of blanking it.
    if (appState.loadingSessions && displaySessions.isEmpty()) {
        Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        }
        // Returning here means the spinner and the list are never drawn together.
        return
    }
    // Pin and archive are recorded on sessionList and then flushed with applyPending. When
    // sessionList is null the edit is skipped, but applyPending still runs. Dismissing the menu
    // clears both menuFor and moveSession, so a pending move cannot outlive its menu.
    GroupedSessions(
        appState = appState,
        sessions = displaySessions,
        projectSession = sessionList,
        onSessionViewChange = { sessionView.value = it },
        sessionView = sessionView.value,
        searchText = search.value,
        onTogglePin = { session, groupId ->
            sessionList?.togglePin(session.id, groupId)
            sessionListVm.applyPending()
        },
        onArchive = { session ->
            sessionList?.archive(session.id)
            sessionListVm.applyPending()
        },
        enableDrag = true,
        onQuickNewSession = { group ->
            quickCreate(vm, onOpenChat, group.id)
        },
        directoryBar = { modifier ->
            WorkbenchWorkspaceFilterBar(
                modifier = modifier,
                options = directoryOptions,
                appState = appState,
                selected = selectedDirectory,
                show = directoryPickerOpen,
            )
        },
        // Leaves room for the projects button when it is shown
        contentPaddingBottom = if (onOpenProjects != null) 76.dp else 0.dp,
        menu = { session, groups ->
            WorkbenchSessionContextMenu(
                SessionContextMenuDeps(
                    ui = SessionContextMenuUi(
                        payload = tree.payload,
                        groups = appState.groups,
                        projectSession = sessionList,
                        pausedCounts = pausedCounts,
                    ),
                    sessionList = sessionList,
                    onOpenChat = onOpenChat,
                    onMaterializeForMove = { SessionWindowLauncher.open(vm, onOpenChat, it.id) },
                ),
                session = session,
                groups = groups,
                onMenu = { menuFor.value = session },
                onMove = { moveSession.value = it },
            ) { menuFor.value = null; moveSession.value = null }
        },
    )
}
