/*
 * Two composables render the workbench's session list screen. WorkbenchScreenBody lays out a
 * column: a create button, status and error lines, and an optional search field sit above a
 * pull-to-refresh LazyColumn. That list holds the filter chips, the sort row, the directory-scoped
 * sessions, an empty-state item and a status footer. WorkbenchScreenContent is the grouped
 * alternative: it shows a spinner during the first load and otherwise hands the sessions to
 * GroupedSessions. Both take MutableState parameters owned by the caller, so chip taps, search
 * typing, menu targets and picker toggles write straight into the caller's state, and the caller's
 * next recomposition reflects them.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.ui.unit.sp

/**
 * Renders the grouped session list inside a BoxScope, or a small spinner when there is nothing yet
 * to show. Pin and archive go through sessionList, and menu actions go through the caller-owned
 * menuFor and moveSession states.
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
    // The spinner appears only while loading with an empty list. If cached sessions exist, the
    // list renders during the load instead, and the early return skips GroupedSessions entirely.
    if (appState.loadingSessions && displaySessions.isEmpty()) {
        Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        }
        return
    }
    // sessionList may be null, so the safe calls then skip the pin or archive itself, but
    // applyPending still runs each time. The menu's final lambda clears both menuFor and
    // moveSession, closing the menu and dropping any pending move together.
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
                        payload = tree,
                        groups = sessionList?.groups?.groups.orEmpty(),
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

/**
 * Renders the workbench body inside the scaffold padding. The MutableState
 * parameters belong to the caller, so writes here (search text, view, menu target, picker open)
 * change the caller's state rather than local copies.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WorkbenchScreenBody(
    vm: AppViewModel,
    onOpenChat: () -> Unit,
    state: AppState,
    requestRefresh: () -> Unit,
    pullState: PullToRefreshState,
    searchOpenState: MutableState<Boolean>,
    searchState: MutableState<String>,
    displaySessions: List<Session>,
    onOpenProjects: () -> Unit,
    sessionList: SessionListEnhancements,
    sessionViewState: MutableState<SessionView>,
    sessionListVm: SessionListViewModel,
    directoryOptions: List<EmployeeWorkspace>,
    selectedDirectory: String,
    directoryPickerOpenState: MutableState<Boolean>,
    tree: SessionTree,
    pausedCounts: Map<String, Int>,
    menuForState: MutableState<Session?>,
    moveSessionState: MutableState<(() -> Unit)?>,
    padding: PaddingValues,
) {
    // The scaffold padding is applied first and the 16dp horizontal inset second, so the inset
    // sits inside the scaffold bounds.
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp),
    ) {
        // The create button shows only while a session create is pending. It is disabled during
        // creation, with a spinner placed ahead of the label so repeated taps cannot start a
        // second create.
        if (vm.hasPendingSessionCreate()) {
            TextButton({ quickCreate(vm, onOpenChat) }, enabled = !vm.creatingSession) {
                if (vm.creatingSession) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text("新建会话")
            }
        }
        // The button appears if any tracked deletion is in the VERIFYING phase; one is enough. The
        // 48dp minimum height keeps it a full-size touch target.
        if (state.sessionDeletions.values.any { it.phase == SessionDeletionPhase.VERIFYING }) {
            TextButton(vm::leaveSessionDeletionVerification, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("退出并继续执行")
            }
        }
        // Only a notice equal to this exact string is shown here; any other notice text is not
        // rendered in this column.
        if (state.notice == "已移入回收站") {
            Text(
                state.notice,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
            )
        }
        // A blank error shows nothing, and a non-blank one gets an error card followed by spacing.
        if (state.error.isNotBlank()) {
            NoticeCard(state.error, isError = true)
            Spacer8()
        }
        // The cached-list label depends on loadingSessions: one text says verification is in
        // progress, the other says it will verify automatically once the network returns.
        if (state.sessionsFromCache) {
            Text(
                if (state.loadingSessions) "本地会话列表 · 正在核验" else "本地会话列表 · 网络恢复后自动核验",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
        // This same error is also passed to SessionListStatus at the end of the list, so it can
        // appear in two places.
        if (state.sessionListStatusError.isNotBlank()) {
            Text(
                state.sessionListStatusError,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
            )
        }
        if (state.completionSyncError.isNotBlank()) {
            Text(
                state.completionSyncError,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
            )
        }
        // The field writes every keystroke into the caller's searchState, and the caller uses that
        // state to filter displaySessions.
        if (searchOpenState.value) {
            OutlinedTextField(
                searchState.value,
                onValueChange = { searchState.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                placeholder = { Text("搜索会话标题、ID 或项目") },
            )
        }
        // weight(1f) gives the list whatever height the banners above leave. The default indicator
        // is replaced by a text line shown only while listRefreshing is true.
        PullToRefreshBox(
            isRefreshing = state.listRefreshing,
            onRefresh = requestRefresh,
            modifier = Modifier.fillMaxSize().weight(1f),
            state = pullState,
            indicator = {
                if (state.listRefreshing) {
                    Text("正在拉取会话", modifier = Modifier.padding(16.dp))
                }
            },
        ) {
            // The bottom padding leaves room for overlays, and drag takes priority: with dragState
            // set it is 144dp even in multi-select mode, multi-select alone gives 96dp, and
            // otherwise it is 0.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                    bottom = if (sessionList.dragState != null) {
                        144.dp
                    } else if (sessionList.multiSelectMode) {
                        96.dp
                    } else {
                        0.dp
                    },
                ),
            ) {
                item {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Each chip toggles its view against ALL. Tapping the selected chip
                        // returns to ALL, while tapping another chip switches directly; for
                        // example, with PINNED active, tapping the unread chip sets UNREAD.
                        FilterChip(
                            selected = sessionViewState.value == SessionView.NEEDS_REPLY,
                            onClick = {
                                sessionViewState.value = if (sessionViewState.value == SessionView.NEEDS_REPLY) {
                                    SessionView.ALL
                                } else {
                                    SessionView.NEEDS_REPLY
                                }
                            },
                            label = { Text("待回复") },
                        )
                        FilterChip(
                            selected = sessionViewState.value == SessionView.PINNED,
                            onClick = {
                                sessionViewState.value = if (sessionViewState.value == SessionView.PINNED) {
                                    SessionView.ALL
                                } else {
                                    SessionView.PINNED
                                }
                            },
                            label = { Text("已置顶") },
                        )
                        FilterChip(
                            selected = sessionViewState.value == SessionView.UNREAD,
                            onClick = {
                                sessionViewState.value = if (sessionViewState.value == SessionView.UNREAD) {
                                    SessionView.ALL
                                } else {
                                    SessionView.UNREAD
                                }
                            },
                            label = { Text("未读") },
                        )
                    }
                }
                // The sort is read from the view model on each recomposition, and a selection is
                // written back to it rather than to local state.
                item {
                    WorkspaceSortRow(
                        selected = sessionListVm.sessionListSort(),
                        onSelect = { sessionListVm.setSessionListSort(it) },
                    )
                }
                item {
                    // Choosing a directory stores its key in the view model and closes the picker.
                    // The picker's open state only seeds the initial expansion. A missing key in
                    // pausedCounts counts as 0 hidden sessions, and opening them switches the view
                    // model to PAUSED instead of writing sessionViewState.
                    DirectoryScopedSessions(
                        options = directoryOptions,
                        selectedKey = selectedDirectory,
                        onSelect = {
                            sessionListVm.setWorkspaceDirectoryKey(it)
                            directoryPickerOpenState.value = false
                        },
                        expandedInitially = directoryPickerOpenState.value,
                        tree = tree,
                        hiddenCount = pausedCounts["\u4f1a\u8bdd"] ?: 0,
                        hiddenTitle = "\u4f1a\u8bdd",
                        onOpenHidden = { sessionListVm.setSessionView(SessionView.PAUSED) },
                        onOpen = { session ->
                            vm.selectSession(session); onOpenChat()
                        },
                        onLongPress = { session -> menuForState.value = session },
                        onEndReached = {
                            if (!sessionListVm.loadingMoreSessions() && !sessionListVm.sessionListExhausted()) {
                                // The guard prevents a second request when a load is already
                                // running or the list is exhausted, since onEndReached can fire
                                // repeatedly while scrolling near the end.
                                sessionListVm.loadMoreSessions()
                            }
                        },
                    )
                }
                // An empty display list has two cases. If state.sessions is also empty, nothing
                // has loaded, so the create prompt is shown; otherwise every session was filtered
                // out, so only a text line appears.
                if (displaySessions.isEmpty()) {
                    item {
                        if (state.sessions.isEmpty()) {
                            HomeEmptyState(
                                message = "还没有会话，下拉刷新或新建第一个会话",
                                action = "新建会话",
                                onAction = { quickCreate(vm, onOpenChat) },
                                enabled = !vm.creatingSession,
                            )
                        } else {
                            Text("没有符合筛选条件的会话")
                        }
                    }
                }
                // The footer always comes last and reports loading, exhaustion, filtering and the
                // shown count, plus the prefetch and status messages.
                item {
                    SessionListStatus(
                        loading = sessionListVm.loadingMoreSessions(),
                        exhausted = sessionListVm.sessionListExhausted(),
                        filtered = sessionListVm.sessionListIsFiltered(),
                        count = displaySessions.size,
                        prefetchMessage = state.detailPrefetchNotice,
                        statusMessage = state.sessionListStatusError,
                    )
                }
            }
        }
    }
}
