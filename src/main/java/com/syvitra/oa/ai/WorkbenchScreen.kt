/*
 * Drives the workbench home. It picks the sessions to show for the current directory, search text
 * and view, and orders them for the group or time layout. WorkbenchScreen owns the sheet and
 * dialog state, reads list settings from SessionListViewModel and sends session changes to
 * AppViewModel. Only the first sessionLimit matches are drawn, and reaching the end asks the list
 * view model for more. Opening a session selects it in AppViewModel before the chat route shows.
 * Grouped rows share the open menu through LocalSessionMenu, and rows under
 * DirectoryScopedSessions read app state through LocalWorkbenchState.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The sessions the workbench shows: scoped to a directory, matched by the search text and the
 * view, and ordered for the chosen layout (pinned, running, unread, then latest activity; or by
 * time).
 */
internal fun workbenchSessions(
    state: AppState,
    list: SessionListEnhancements?,
    view: SessionView,
    directory: String,
    search: String,
    layout: SessionListLayout,
): List<Session> {
    // The tree is built from every loaded session, so roots and descendants resolve even for
    // sessions the filters below drop.
    val tree = SessionTree(state.sessions)
    // Running ids are computed once up front and reused by both the protection check and the time
    // ordering.
    val running = state.sessions.filter { state.sessionRunningForList(it.id, tree) }.mapTo(mutableSetOf()) { it.id }
    val paused = state.pausedQueueCounts(tree)
    // Surrounding whitespace in the search is ignored; the text matches title, id or directory
    // without regard to case.
    val query = search.trim()
    // A session must pass every test: directory (blank means all), search text, the lifecycle rule
    // for the view, the trash rule and the view's own condition.
    val matched = state.sessions.filter { session ->
        val protected = SessionProtection.isProtected(session, tree, running, state.attentionSessionIds)
        (directory.isBlank() || session.directory == directory) &&
            (query.isBlank() || listOf(session.title, session.id, session.directory).any { it.contains(query, true) }) &&
            SessionLifecycle.matches(session, view, list?.archivedAt(session.id) ?: 0L, protected) &&
            // A trashed session shows only in the trash (回收站).
            (view == SessionView.TRASH || !SessionLifecycle.trashed(session)) &&
            when (view) {
                // Needs-reply lists only sessions in the attention set, which holds individual
                // ids, not whole threads.
                SessionView.NEEDS_REPLY -> session.id in state.attentionSessionIds
                SessionView.PINNED -> list?.isPinned(session.id) == true
                SessionView.UNREAD -> sessionCompletionUnread(state, session.id, tree)
                // Paused is judged for the whole thread: a child session shows when its root has
                // at least one paused queue item.
                SessionView.PAUSED -> (paused[tree.root(session.id)] ?: 0) > 0
                else -> true
            }
    }
    // sessionTimeOrder returns wrapped rows, so they are unwrapped back into sessions here.
    return if (layout == SessionListLayout.TIME) {
        sessionTimeOrder(matched, tree, state.sessionCommandActivity) { it.id in running }.map { it.session }
    } else {
        // A null enhancements list means no session counts as pinned, so pinning plays no part in
        // the order.
        state.prioritizeSessionRows(matched, tree) { list?.isPinned(it) == true }
    }
}

/** Opens a listed session in the chat window. */
object SessionWindowLauncher {
    fun open(vm: AppViewModel, onOpenChat: () -> Unit, sessionId: String) {
        // An id not among the loaded sessions does nothing: no selection is made and the chat
        // window is not opened.
        val session = vm.state.value.sessions.firstOrNull { it.id == sessionId } ?: return
        vm.selectSession(session)
        onOpenChat()
    }
}

/** Creates a session with the last chosen model (in a group, when given) and opens it. */
fun quickCreate(vm: AppViewModel, onOpenChat: () -> Unit, groupId: String? = null) {
    // The new id arrives in the callback only after the create finishes, and only then is the
    // session opened.
    vm.quickCreateSession(groupId) { id -> SessionWindowLauncher.open(vm, onOpenChat, id) }
}

@Composable
internal fun WorkspaceSortRow(selected: SessionListLayout, onSelect: (SessionListLayout) -> Unit) =
    SessionLayoutSwitch(layout = selected, onSelect = onSelect)

@Composable
internal fun WorkbenchWorkspaceFilterBar(
    modifier: Modifier,
    options: List<EmployeeWorkspace>,
    appState: AppState,
    selected: String,
    show: MutableState<Boolean>,
) {
    // DirectoryRowContent returns a row-scoped lambda, which is applied here to this Row.
    Row(modifier) { DirectoryRowContent(options, selected, appState, show)(this) }
}

@Composable
internal fun HomeEmptyState(message: String, action: String, onAction: () -> Unit, enabled: Boolean) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp)) {
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
        Button(onClick = onAction, enabled = enabled, modifier = Modifier.padding(top = 12.dp).heightIn(min = 48.dp)) { Text(action) }
    }
}

@Composable
internal fun SessionListStatus(
    loading: Boolean,
    exhausted: Boolean,
    filtered: Boolean,
    count: Int,
    prefetchMessage: String,
    statusMessage: String,
) {
    // Loading takes precedence over exhausted. Example: exhausted with 30 shown under a filter
    // gives "已显示全部 30 个会话（已筛选）".
    val text = when {
        loading -> "正在加载更多会话…"
        exhausted -> "已显示全部 $count 个会话" + if (filtered) "（已筛选）" else ""
        else -> "已显示 $count 个会话"
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(text, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Blank messages are dropped, and equal prefetch and status texts show only once.
        listOf(prefetchMessage, statusMessage).filter { it.isNotBlank() }.distinct().forEach {
            Text(it, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The directory chooser (expanded when asked) and the sessions of the chosen directory; the end of
 * the list offers the next page while there is more to load.
 */
@Composable
internal fun DirectoryScopedSessions(
    options: List<EmployeeWorkspace>,
    selectedKey: String,
    onSelect: (String) -> Unit,
    expandedInitially: Boolean,
    tree: SessionTree,
    hiddenCount: Int,
    hiddenTitle: String,
    onOpenHidden: () -> Unit,
    onOpen: (Session) -> Unit,
    onLongPress: (Session) -> Unit,
    onEndReached: () -> Unit,
) {
    // Keyed on expandedInitially, so a new initial value resets whatever the user toggled.
    var expanded by remember(expandedInitially) { mutableStateOf(expandedInitially) }
    Column(Modifier.fillMaxWidth()) {
        // With one directory or none there is no chooser; the button shows the selected name, or
        // 全部目录 when no option matches the key.
        if (options.size > 1) {
            TextButton(onClick = { expanded = !expanded }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text((options.firstOrNull { it.path == selectedKey }?.name ?: "全部目录") + if (expanded) " ▴" else " ▾")
            }
            if (expanded) options.forEach { option ->
                TextButton(onClick = { onSelect(option.path) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    Text(option.name + if (option.path == selectedKey) " ✓" else "", modifier = Modifier.weight(1f))
                }
            }
        }
        val listVm = viewModel<SessionListViewModel>()
        // Before the enhancements load, rows are drawn with empty default groups, so no pins,
        // to-dos or ticket markers show.
        val groups = listVm.enhancements?.groups ?: SessionGroups()
        // Depth is capped at 4, which limits indentation to 48 dp however deep the thread goes.
        tree.rows.forEach { session ->
            SessionStateRow(LocalWorkbenchState.current, groups, tree, session, tree.depth(session.id).coerceAtMost(4),
                onClick = { onOpen(session) }, onMore = { onLongPress(session) })
        }
        // Paused sessions kept out of this list are summed into one entry that opens them
        // elsewhere.
        if (hiddenCount > 0) TextButton(onClick = onOpenHidden) { Text("$hiddenTitle · 队列暂停 $hiddenCount") }
        // The load-more button shows only when some rows are listed and the view model reports
        // more sessions to load.
        if (tree.rows.isNotEmpty() && !listVm.sessionListExhausted()) {
            TextButton(onClick = onEndReached, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("加载更多") }
        }
    }
}

/** The row currently showing its context menu, shared by the grouped list and its menus. */
private val LocalSessionMenu = compositionLocalOf { mutableStateOf<String?>(null) }

/** The app state the time layout's rows read their marks from. */
private val LocalWorkbenchState = compositionLocalOf { AppState() }

/**
 * Data a session menu reads: the session tree as payload, the known groups, the list enhancements
 * and the paused counts keyed by root session id.
 */
class SessionContextMenuUi(
    val payload: SessionTree,
    val groups: List<SessionGroup>,
    val projectSession: SessionListEnhancements?,
    val pausedCounts: Map<String, Int>,
)

/**
 * Pairs the menu data with the enhancements and the callbacks; the open, actions and paused
 * entries all end in onMaterializeForMove for the chosen session.
 */
class SessionContextMenuDeps(
    val ui: SessionContextMenuUi,
    val sessionList: SessionListEnhancements?,
    val onOpenChat: () -> Unit,
    val onMaterializeForMove: (Session) -> Unit,
)

/** The entries a session row's menu adds: open it, or take it to the actions sheet. */
@Composable
internal fun WorkbenchSessionContextMenu(
    deps: SessionContextMenuDeps,
    session: Session,
    groups: List<SessionGroup>,
    onMenu: () -> Unit,
    onMove: (() -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    /**
     * Setting the shared menu state to null closes the row's dropdown before each entry's action
     * runs.
     */
    val open = LocalSessionMenu.current
    val root = deps.ui.payload.root(session.id)
    /**
     * The group is found through the thread root's assignment, searching the groups passed in
     * first and then those in deps.
     */
    val group = deps.sessionList?.groups?.assignments?.get(root)?.let { id -> (groups + deps.ui.groups).firstOrNull { it.id == id } }
    DropdownMenuItem(text = { Text("打开会话") }, onClick = { open.value = null; deps.onMaterializeForMove(session) })
    /**
     * The actions entry calls onMenu, then hands onMove a callback that materializes the session
     * when the move runs.
     */
    DropdownMenuItem(text = { Text("会话操作…" + (group?.let { "（${it.name}）" } ?: "")) }, onClick = {
        open.value = null
        onMenu()
        onMove { deps.onMaterializeForMove(session) }
    })
    /**
     * The paused entry shows only when the thread root has at least one paused item.
     */
    deps.ui.pausedCounts[root]?.takeIf { it > 0 }?.let { count ->
        DropdownMenuItem(text = { Text("队列暂停 · $count 条待发") }, onClick = { open.value = null; deps.onMaterializeForMove(session) })
    }
    /**
     * Cancel closes the dropdown and then calls onDismiss, so the caller can clear its own menu
     * state.
     */
    DropdownMenuItem(text = { Text("取消") }, onClick = { open.value = null; onDismiss() })
}

/**
 * The sessions under their groups, with the group toolbar, the view filter, group editing and the
 * archive. A tap on a row opens its menu; a long press picks a group to move it to.
 */
@Composable
internal fun GroupedSessions(
    appState: AppState,
    sessions: List<Session>,
    projectSession: SessionListEnhancements?,
    onSessionViewChange: (SessionView) -> Unit,
    sessionView: SessionView,
    searchText: String,
    onTogglePin: (Session, String) -> Unit,
    onArchive: (Session) -> Unit,
    enableDrag: Boolean,
    onQuickNewSession: (SessionGroup) -> Unit,
    directoryBar: @Composable (Modifier) -> Unit,
    contentPaddingBottom: Dp,
    menu: @Composable (Session, List<SessionGroup>) -> Unit,
) {
    // The same view model instance as WorkbenchScreen's when both share a view model store owner.
    val listVm: SessionListViewModel = viewModel()
    val context = LocalContext.current
    val layoutStore = remember { SessionLayoutStore(context) }
    // Taken again when login state or instance changes, so layout saves go under the current
    // account.
    val identity = remember(appState.loggedIn, appState.instance?.id) { Settings(context).snapshot() }
    // mode is "", "edit", "manage", "move" or "archived" and picks which panel the list shows;
    // target holds the id that panel acts on.
    val mode = remember { mutableStateOf("") }
    val target = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val groupQuery = remember { mutableStateOf("") }
    val toolsOpen = remember { mutableStateOf(false) }
    val showViews = remember { mutableStateOf(false) }
    val showEmpty = remember { mutableStateOf(false) }
    // Number of rows shown per group id, with 40 for any group that has no entry.
    val groupLimits = remember { mutableStateOf(mapOf<String, Int>()) }
    val menuOpen = remember { mutableStateOf<String?>(null) }
    val groups = projectSession?.groups ?: SessionGroups()
    // Rebuilt only when the sessions list changes, not on every recomposition.
    val tree = remember(sessions) { SessionTree(sessions) }
    val pausedCounts = appState.pausedQueueCounts(tree)
    // Only thread roots get rows here; children appear through their root's markers and counts.
    val roots = sessions.filter { it.parentId.isBlank() || tree.root(it.id) == it.id }
    // Archived roots are split off and drawn only in the archive section at the end.
    val (archived, live) = roots.partition { SessionLifecycle.archived(it, groups.archivedAt(it.id), false) }
    val row: @Composable (Session, () -> Unit) -> Unit = { session, onMove ->
        val groupId = groups.groupFor(session, tree)
        Box {
            // A tap opens this row's menu; a long press starts a move when dragging is enabled and
            // otherwise also opens the menu.
            SessionStateRow(appState, groups, tree, session, 0, onClick = { menuOpen.value = session.id },
                onMore = { if (enableDrag) onMove() else menuOpen.value = session.id })
            // Only the row whose id equals menuOpen expands, so at most one menu is open at a
            // time.
            DropdownMenu(expanded = menuOpen.value == session.id, onDismissRequest = { menuOpen.value = null }) {
                DropdownMenuItem(text = { Text(if (groups.isPinned(session.id)) "取消置顶" else "置顶") }, onClick = {
                    menuOpen.value = null; onTogglePin(session, groupId)
                })
                DropdownMenuItem(text = { Text("归档会话") }, onClick = { menuOpen.value = null; onArchive(session) })
                DropdownMenuItem(text = { Text("移动到分组…") }, onClick = { menuOpen.value = null; onMove() })
                // Entries supplied by the caller come after the built-in pin, archive and move
                // entries.
                menu(session, groups.groups)
            }
        }
    }
    // Providing menuOpen lets the caller's menu entries close this same dropdown through
    // LocalSessionMenu.
    CompositionLocalProvider(LocalSessionMenu provides menuOpen) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = contentPaddingBottom)) {
            item { directoryBar(Modifier.fillMaxWidth()) }
            item {
                // The toolbar shares the mode, target, name and showEmpty holders with the editors
                // and sections below.
                ToolbarRowItem({}, false, listVm.layout, layoutStore, identity, appState, projectSession, mode, toolsOpen,
                    showViews, target, name, showEmpty)(this)
            }
            if (showViews.value) item { SessionViewFilterItem(sessionView, onSessionViewChange)(this) }
            when (mode.value) {
                "edit" -> item {
                    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("分组名称") })
                        Row {
                            // A blank target creates a new group, because rename then receives
                            // null; any other target renames that group.
                            TextButton(onClick = { change(listVm, mode) { it.rename(target.value.ifBlank { null }, name.value) } }) { Text("保存") }
                            TextButton(onClick = { mode.value = "" }) { Text("取消") }
                        }
                        projectSession?.error?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
                "manage" -> item {
                    // A null group leaves the rename form empty when the target no longer exists.
                    val group = groups.groups.firstOrNull { it.id == target.value }
                    Row(Modifier.fillMaxWidth()) {
                        // Rename pre-fills the current name and switches to the edit form, keeping
                        // the same target.
                        TextButton(onClick = { name.value = group?.name.orEmpty(); mode.value = "edit" }) { Text("重命名") }
                        TextButton(onClick = { change(listVm, mode) { it.reorder(target.value, -1) } }) { Text("上移") }
                        TextButton(onClick = { change(listVm, mode) { it.reorder(target.value, 1) } }) { Text("下移") }
                        TextButton(onClick = { change(listVm, mode) { it.remove(target.value) } }) { Text("删除分组") }
                        TextButton(onClick = { mode.value = "" }) { Text("取消") }
                    }
                }
                "move" -> {
                    item { Text("移动到分组", fontSize = 15.sp, modifier = Modifier.padding(vertical = 8.dp)) }
                    items(groups.groups.size) { index -> SessionGroupItem(groups.groups, projectSession, listVm, target, mode)(this, index) }
                    item {
                        Row {
                            // Moving to the empty id puts the target in the ungrouped section.
                            TextButton(onClick = { change(listVm, mode) { it.move(target.value, "") } }) { Text("未分组") }
                            TextButton(onClick = { mode.value = "" }) { Text("取消") }
                        }
                    }
                }
            }
            (groups.groups + SessionGroup("", "未分组")).forEach { group ->
                val members = live.filter { groups.groupFor(it, tree) == group.id }
                // Only the ungrouped section can be skipped: when it has no rows, empty groups are
                // hidden and at least one named group exists. Named groups always get a header.
                if (members.isEmpty() && group.id.isBlank() && !showEmpty.value && groups.groups.isNotEmpty()) return@forEach
                // Keys are prefixed by section (group, session, more, archived), so ids from
                // different sections never collide; a duplicate key in a LazyColumn throws.
                item(key = "group-${group.id}") {
                    with(GroupHeaderItem(group, members, false, projectSession, listVm, onQuickNewSession, tree, pausedCounts, appState, mode, target)) { Content() }
                }
                // A collapsed group shows only its header, without rows or the show-more item.
                if (!group.collapsed) {
                    // Example: a group with 55 members and no limit entry shows 40 rows followed
                    // by a show-more item.
                    val limit = groupLimits.value[group.id] ?: 40
                    items(members.take(limit), key = { "session-${group.id}-${it.id}" }) { session ->
                        SessionRowItem(row, projectSession, target, groupQuery, mode)(session)
                    }
                    if (members.size > limit) item(key = "more-${group.id}") {
                        with(ShowMoreButton(groupLimits, group, limit, members)) { Content() }
                    }
                }
            }
            // The archive toggle appears only when there is at least one archived root.
            if (archived.isNotEmpty()) item(key = "archived") { ArchivedToggleItem(mode, archived)(this) }
            // Archived rows are listed only while mode is "archived", reusing the same row and
            // menu as live sessions.
            if (mode.value == "archived") items(archived, key = { "archived-${it.id}" }) { session ->
                SessionRowItem(row, projectSession, target, groupQuery, mode)(session)
            }
            // Reaching the end of the loaded sessions loads the next page.
            if (!listVm.sessionListExhausted()) item(key = "load-more") { LaunchedEffect(listVm.sessionLimit) { listVm.loadMoreSessions() } }
        }
    }
}

/**
 * The "workbench" route: the header, the session list in the chosen layout, and the sheets for
 * instances, directories, session actions, rename, delete and the new-session model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkbenchScreen(
    state: AppState,
    vm: AppViewModel,
    onCheckAppUpdate: () -> Unit,
    onContinueChat: () -> Unit,
    onOpenNotes: () -> Unit,
    onOpenProjects: (() -> Unit)?,
) {
    val listVm: SessionListViewModel = viewModel()
    // Rebinds the list view model when login state or the selected instance changes.
    LaunchedEffect(state.loggedIn, state.instance?.id) { listVm.bind(state.instance?.id) }
    // Keeps completion state in step with the list status while this screen is shown.
    CompletionSyncEffect(state, vm, syncListStatus = true)
    LaunchedEffect(state.instance?.id) { vm.loadAttention() }
    // A create in a group saves the assignment through its own store, so the list reads its groups again.
    LaunchedEffect(vm.creatingSession) { if (!vm.creatingSession) listVm.refresh() }
    val sessionList = listVm.enhancements
    val search = remember { mutableStateOf("") }
    val searchOpen = remember { mutableStateOf(false) }
    val directoryPickerOpen = remember { mutableStateOf(false) }
    var instancePickerOpen by remember { mutableStateOf(false) }
    // A non-null menuFor opens the actions sheet for that session; moveSession holds the move
    // action the list supplied, if any.
    val menuFor = remember { mutableStateOf<Session?>(null) }
    val moveSession = remember { mutableStateOf<(() -> Unit)?>(null) }
    val showGroups = remember { mutableStateOf(false) }
    var renameFor by remember { mutableStateOf<Session?>(null) }
    var renameText by remember { mutableStateOf("") }
    var deleteFor by remember { mutableStateOf<Session?>(null) }
    var notificationSettings by remember { mutableStateOf(false) }
    val pullState = rememberPullToRefreshState()
    // The saved layout decides between the grouped and the time body below.
    val layout = listVm.sessionListSort()
    // The full tree covers every loaded session; the time body builds a separate tree from the
    // shown rows only.
    val fullTree = SessionTree(state.sessions)
    val pausedCounts = state.pausedQueueCounts(fullTree)
    val directoryOptions = directoryChoices(state.workspace, state.employeeWorkspaces)
    // The list's own directory key wins, and a blank key falls back to the directory selected in
    // app state.
    val selectedDirectory = listVm.workspaceDirectoryKey.ifBlank { state.selectedDirectory }
    val matching = workbenchSessions(state, sessionList, listVm.view.value, selectedDirectory, search.value, layout)
    // SideEffect writes the match count after the composition commits, not while it is running.
    SideEffect { listVm.matchingSessions = matching.size }
    // Only the first sessionLimit matches are drawn; for example 120 matches with a limit of 50
    // show 50 rows.
    val displaySessions = matching.take(listVm.sessionLimit)
    // Opening a session marks its finished runs read, here and on the server.
    val openChat = {
        vm.state.value.session?.let { vm.state.value.completionHistorySnapshot(it.id) }?.let { marks -> marks.keys.forEach { sessionList?.markRead(it, marks) } }
        vm.syncCompletionState()
        onContinueChat()
    }
    // Both layouts share this header, the verify bar and the projects button.
    Scaffold(
        topBar = {
            WorkbenchHeader(
                instanceName = state.instance?.name ?: "选择实例",
                online = state.instance?.online == true,
                runningCount = state.instance?.activeSessionCount ?: 0,
                syncing = state.loadingSessions || state.listRefreshing,
                onInstance = { instancePickerOpen = true; vm.loadInstances() },
                onNotes = onOpenNotes,
                onSearch = { searchOpen.value = !searchOpen.value },
                onSettings = { notificationSettings = true },
            )
            if (notificationSettings) NotificationsSettingsDialog(onLogout = { notificationSettings = false; vm.logout() }) { notificationSettings = false }
        },
        bottomBar = {
            if (state.sessionDeletions.values.any { it.phase == SessionDeletionPhase.VERIFYING }) {
                // The verify button shows only while at least one deletion waits in the verifying
                // phase.
                TextButton(onClick = vm::verifySessionDeletions, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("核验删除结果") }
            }
        },
        floatingActionButton = {
            if (onOpenProjects != null) CircleWorkbenchButton(onOpenProjects) { Icon(Icons.Default.Apps, contentDescription = "项目") }
        },
    ) { padding ->
        if (layout == SessionListLayout.GROUP) {
            // The group layout adds its own sort row, error card, trash notice and search field
            // above the list.
            Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
                WorkspaceSortRow(layout, listVm::setSessionListSort)
                if (state.error.isNotBlank()) NoticeCard(state.error, isError = true)
                // Only the trash notice is shown here; other notice texts are not drawn in this
                // layout.
                if (state.notice == "已移入回收站") Text(state.notice, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                if (searchOpen.value) OutlinedTextField(
                    search.value, { search.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = { Text("搜索会话标题、ID 或项目") },
                )
                // weight(1f) gives the list the height left below the header items, so it scrolls
                // instead of pushing them off screen.
                Box(Modifier.weight(1f)) {
                    WorkbenchScreenContent(
                        state, displaySessions, onOpenProjects, sessionList, listVm.view, listVm, vm, openChat, search,
                        directoryOptions, selectedDirectory, directoryPickerOpen, fullTree, pausedCounts, menuFor, moveSession,
                    )
                }
            }
        } else if (sessionList != null) CompositionLocalProvider(LocalWorkbenchState provides state) {
            // The time body is drawn only once enhancements have loaded, so until then the area
            // stays empty.
            WorkbenchScreenBody(
                vm, openChat, state, vm::refreshSessions, pullState, searchOpen, search, displaySessions,
                onOpenProjects ?: {}, sessionList, listVm.view, listVm, directoryOptions, selectedDirectory,
                directoryPickerOpen, SessionTree(displaySessions), pausedCounts, menuFor, moveSession, padding,
            )
        }
    }
    if (instancePickerOpen) {
        // Choosing an instance both selects it and closes the picker; dismissing only closes it.
        InstanceSelectionSheet(state.instances, state.instance?.id, onSelect = { vm.selectInstance(it); instancePickerOpen = false }) {
            instancePickerOpen = false
        }
    }
    // The directory sheet opens only in the group layout, so a flag set under the time layout
    // stays hidden. A choice updates both app state and the list's directory key.
    if (directoryPickerOpen.value && layout == SessionListLayout.GROUP) {
        DirectorySelectionSheet(directoryOptions, state.workspace, selectedDirectory, onSelect = {
            vm.selectDirectory(it.path)
            listVm.setWorkspaceDirectoryKey(it.path)
            directoryPickerOpen.value = false
        }) { directoryPickerOpen.value = false }
    }
    // close resets the open session, the stored move action and the group picker together, so no
    // sheet part survives the next opening.
    menuFor.value?.let { target ->
        val close = { menuFor.value = null; moveSession.value = null; showGroups.value = false }
        val groups = sessionList?.groups
        // An empty id when the session has no group or the enhancements are not loaded.
        val groupId = groups?.groupFor(target, fullTree).orEmpty()
        val trashed = SessionLifecycle.trashed(target)
        val archived = SessionLifecycle.archived(target, sessionList?.archivedAt(target.id) ?: 0L, false)
        val canManage = state.canManageSession(target)
        // Keep, unkeep and restore from the trash all go through setSessionRetention with an
        // action name, then close the sheet.
        val keepAction: (String) -> (() -> Unit)? = { action -> { vm.setSessionRetention(target, action); close() } }
        ThumbMenuSheet(title = "会话操作", subtitle = target.title, onDismiss = close) {
            // Scrollable because the action list and the directory panel together can be taller
            // than the sheet.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Callbacks that need the enhancements are null when none are loaded; pin, restore
                // and archive also apply pending changes right away.
                SessionActionsSheetContent(
                    session = target,
                    manageAllowed = canManage,
                    running = state.sessionRunningForList(target.id, fullTree),
                    manageBlockedReason = if (canManage) "" else "只能管理你有权限的目录中的会话",
                    todo = groups?.todos?.get(target.id) == true,
                    pinned = sessionList?.isPinned(target.id) == true,
                    currentGroupId = groupId,
                    groupName = groups?.groups?.firstOrNull { it.id == groupId }?.name,
                    groups = groups?.groups.orEmpty(),
                    showGroups = showGroups,
                    onTodo = sessionList?.let { list -> { list.setTodo(target.id, groups?.todos?.get(target.id) != true); close() } },
                    onPin = sessionList?.let { list -> { list.togglePin(target.id, groupId); listVm.applyPending(); close() } },
                    onRestore = sessionList?.let { list -> { list.restore(target.id); listVm.applyPending(); close() } },
                    onRestoreSession = if (trashed) keepAction("restore") else null,
                    onRename = { renameFor = target; renameText = target.title; close() },
                    onMove = moveSession.value ?: if (sessionList != null) ({}) else null,
                    onAssignGroup = { id -> listVm.save { it.move(fullTree.root(target.id), id) }; close() },
                    onKeep = if (!trashed && !target.retentionKeep) keepAction("keep") else null,
                    onUnkeep = if (!trashed && target.retentionKeep) keepAction("unkeep") else null,
                    onArchive = sessionList?.let { list -> { list.archive(target.id); listVm.applyPending(); close() } },
                    onDelete = { deleteFor = target; close() },
                    archived = archived,
                )
                // A move works on the open session, so choosing a directory selects the session first.
                val directoryOpen = remember(target) { mutableStateOf(false) }
                // The directory panel shows at once for the session already open; for any other it
                // appears only after 切换目录… is tapped.
                if (state.canManageSessions && (state.session?.id == target.id || directoryOpen.value)) {
                    SessionDirectoryPanel(
                        target.id, target.directory, state.canManageSessions, canManage, directoryOptions,
                        { if (vm.state.value.session?.id != target.id) vm.selectSession(target); vm.moveSessionDirectory(it) }, { vm.verifySessionDirectory() }, vm.sessionDirectory,
                    )
                } else if (state.canManageSessions) {
                    TextButton(onClick = { directoryOpen.value = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text("切换目录…") }
                }
            }
        }
    }
    // The new title is trimmed before it is saved, and the sheet closes on save or dismiss.
    renameFor?.let { target ->
        SessionRenameSheet(renameText, { renameText = it }, onSave = {
            vm.renameSession(target, renameText.trim()); renameFor = null
        }) { renameFor = null }
    }
    // The dialog closes after the delete is requested; its progress then shows through the
    // session's deletion phase.
    deleteFor?.let { target ->
        SessionDeleteConfirmDialog(target.title, onConfirm = { vm.deleteSession(target); deleteFor = null }) { deleteFor = null }
    }
    // The model dialog shows while the view model holds a new-session model state; applying a
    // choice creates the session and opens it the same way quickCreate does.
    vm.currentNewSessionModelState()?.let { modelState ->
        SessionModelDialog(
            modelState,
            onReload = vm::reloadNewSessionModels,
            onApply = { choice -> vm.createWithSelectedModel(choice) { id -> SessionWindowLauncher.open(vm, onContinueChat, id) } },
            onDismiss = vm::dismissNewSessionModel,
            forNewSession = true,
        )
    }
}
