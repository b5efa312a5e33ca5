/*
 * Exercises the workbench against an in-process Backend. It covers AppViewModel loading instances
 * and paged sessions, WorkbenchScreen shown through launchScreen, SessionListViewModel's group,
 * pin, archive and to-do edits, session create, rename, trash, restore and directory moves, and
 * the ordering done by workbenchSessions and prioritizeSessionRows. Most tests seed server
 * sessions under the backend lock, then build an AppViewModel with started, which waits for the
 * instance and the expected session count, and act through the view model or the screen. The app
 * works on its own threads, so checks poll with waitFor, and the backend is touched only inside
 * synchronized(backend).
 */
package com.syvitra.oa.ai

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.obj
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.json.JSONArray
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.syvitra.oa.stub.Command as ServerCommand
import com.syvitra.oa.stub.Session as ServerSession

@RunWith(RobolectricTestRunner::class)
class WorkbenchTest {
    /**
     * An empty rule: show launches screens through launchScreen and records them in scenarios.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    /**
     * Home directory of the user signed in by signIn; the tests expect it as the default workspace
     * and directory.
     */
    private val home = "/home/ann"
    /**
     * Every launched screen; stop closes them all.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @Before
    fun signIn() {
        Settings(app).baseUrl = backend.start()
        // Logs in before any view model exists, so each AppViewModel made later starts as this
        // user.
        Api(Settings(app)).login("ann@example.test", "secret")
    }

    @After
    fun stop() {
        scenarios.forEach { it.close() }
        // Without this, the next test's view models would be built with this test's Application.
        forgetSharedViewModelFactory()
        backend.stop()
    }


    /**
     * Adds a session on instance 1 straight into the backend, with an id from the backend's
     * counter; updated sets the activity time the ordering uses.
     */
    private fun serverSession(title: String, directory: String = home, updated: Long = System.currentTimeMillis()) =
        synchronized(backend) {
            ServerSession("ses_${backend.nextId()}", 1, directory, null).also {
                it.title = title; it.updated = updated; backend.sessions[it.id] = it
            }
        }

    /**
     * Returns once the view model has an instance, exactly the given number of sessions and no
     * session load running; a count that never arrives fails after waitFor's 30 s.
     */
    private fun started(sessions: Int): AppViewModel = AppViewModel(app).also { vm ->
        waitFor("the instance and its sessions") {
            vm.state.value.instance != null && vm.state.value.sessions.size == sessions && !vm.state.value.loadingSessions
        }
    }

    @Test
    fun instancesAreListedAndEveryPageOfSessionsIsRead() {
        // Activity times 1000 to 1059, so the last one made is newest; 60 sessions need more than
        // one page of 50.
        repeat(60) { serverSession("会话 $it", updated = 1_000L + it) }
        val vm = started(60)
        assertEquals(listOf("本机实例"), vm.state.value.instances.map { it.name })
        assertEquals(home, vm.state.value.workspace)
        assertEquals(home, vm.state.value.selectedDirectory)
        // Nothing runs, so the header counts nothing as running.
        assertEquals(0, vm.state.value.instance?.activeSessionCount)
        // The list is read in pages of 50 and kept newest first.
        assertEquals("会话 59", vm.state.value.sessions.first().title)
        // If reading stopped after the first page, ten sessions would be missing, and this oldest
        // one would be among them.
        assertEquals("会话 0", vm.state.value.sessions.last().title)
    }

    /** Shows the workbench as the app does; gives the number of chats it opened. */
    private fun show(vm: AppViewModel): () -> Int {
        // Counted by onContinueChat and read later through the returned lambda.
        var opened = 0
        launchScreen(app) {
            // A delegated read of vm.state, so the screen recomposes on every state change.
            val state by vm.state
            WorkbenchScreen(state, vm, onCheckAppUpdate = {}, onContinueChat = { opened++ }, onOpenNotes = {}, onOpenProjects = null)
        }.also(scenarios::add)
        return { opened }
    }

    /** Taps the node once the list has loaded and shows it. */
    private fun tapWhenShown(matcher: SemanticsMatcher) {
        // Polls until at least one node matches, so the click doesn't fail while the list is still
        // loading.
        waitFor("$matcher") { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher).performClick()
    }

    @Test
    fun theScreenShowsTheSessionsAndOpensOneFromItsMenu() {
        serverSession("周报")
        val vm = started(1)
        val opened = show(vm)
        compose.onNodeWithText("暂无会话").assertDoesNotExist()
        // The row text holds the title among other text, hence substring; the tap opens the row's
        // menu.
        compose.onNodeWithText("周报", substring = true).performClick()
        compose.onNodeWithText("打开会话").performClick()
        waitFor("the chat to open") { opened() == 1 }
        // Opening from the menu also makes it the view model's current session.
        assertEquals("周报", vm.state.value.session?.title)
    }

    @Test
    fun aSessionIsCreatedFromTheFirstScreen() {
        val vm = started(0)
        val opened = show(vm)
        tapWhenShown(hasContentDescription("在 未分组 中新建会话"))
        // Waits for the chat callback and also for creatingSession to clear, so the create has
        // fully finished.
        waitFor("the new session's chat") { opened() == 1 && !vm.creatingSession }
        // The backend holds exactly one session, and it is the one now current.
        assertEquals(listOf(vm.state.value.session?.id), synchronized(backend) { backend.sessions.keys.toList() })
    }

    @Test
    fun theGroupedListLoadsTheNextPageAtItsEnd() {
        repeat(105) { serverSession("会话 $it") }
        show(started(105))
        // Scrolled to the end of the list, the next pages join it.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("load-more")
        // All 105 sessions are loaded, yet the grouped list shows 40 of them, with a load-more row
        // reporting the count.
        compose.onNodeWithText("显示更多会话（已显示 40 / 105）").assertExists()
    }

    @Test
    fun openingAFinishedSessionMarksItRead() {
        val session = serverSession("周报")
        // A done, succeeded command on the session makes it show as finished and unread.
        synchronized(backend) { backend.nextId().let { backend.commands[it] = ServerCommand(it, session, "周报", JSONArray(), "r", false, 1).apply { status = "done"; outcome = "succeeded" } } }
        val vm = started(1)
        vm.setExternalUpdateCoordinator(true)
        vm.setForeground(true)
        show(vm)
        // Counts nodes whose text contains the finished-unread mark.
        val unread = { compose.onAllNodesWithText("完成未读", substring = true).fetchSemanticsNodes().size }
        waitFor("the finished mark") { unread() > 0 }
        compose.onNodeWithText("周报", substring = true).performClick()
        compose.onNodeWithText("打开会话").performClick()
        // The read mark must clear on screen and also reach the backend's viewed record for this
        // session.
        waitFor("the read mark, here and on the server") { unread() == 0 && synchronized(backend) { backend.viewed.values.any { it.has(session.id) } } }
    }

    @Test
    fun aSessionCreatedInAGroupShowsInIt() {
        val vm = started(0)
        val opened = show(vm)
        tapWhenShown(hasText("新建分组"))
        // The new group's name field is the only text field shown.
        compose.onNode(hasSetTextAction()).performTextInput("客户")
        compose.onNodeWithText("保存").performClick()
        // Waits until the backend's saved layout holds one group before its create button is used.
        waitFor("the saved group") { synchronized(backend) { backend.groups.values.any { it.getJSONArray("groups").length() == 1 } } }
        compose.onNodeWithContentDescription("在 客户 中新建会话").performClick()
        waitFor("the session in its group") {
            // The group's summary label counts one session.
            opened() == 1 && compose.onAllNodesWithContentDescription("客户，1 个会话").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aGroupIsCreatedAndASessionMovedIntoItPinnedArchivedAndMarkedTodo() {
        val session = serverSession("客户回访")
        val other = serverSession("日报")
        started(2)
        val listVm = SessionListViewModel(app)
        listVm.bind(1)
        // enhancements is non-null once bind has run.
        val list = listVm.enhancements!!
        // Each step below waits for busy to clear before the next one starts.
        waitFor("the groups") { !list.busy }
        // Each edit is followed by applyPending, which sends it; setTodo below has no such call
        // and still reaches the backend.
        list.togglePin(other.id, ""); listVm.applyPending()
        waitFor("the other pin") { !list.busy && list.isPinned(other.id) }
        // rename with a null id adds a group: the wait expects exactly one group afterwards.
        listVm.save { it.rename(null, "客户") }
        waitFor("the new group") { !list.busy && list.groups.groups.size == 1 }
        val group = list.groups.groups.single()
        list.moveToGroup(session.id, group.id); listVm.applyPending()
        waitFor("the move") { !list.busy && list.groups.assignments[session.id] == group.id }
        // Moving one session keeps another session's pin.
        assertTrue(list.isPinned(other.id))
        list.togglePin(session.id, group.id); listVm.applyPending()
        waitFor("the pin") { !list.busy && list.isPinned(session.id) }
        list.archive(session.id); listVm.applyPending()
        // archivedAt is above 0 once the session is archived.
        waitFor("the archive") { !list.busy && list.archivedAt(session.id) > 0 }
        list.setTodo(session.id, true)
        waitFor("the to-do") { !list.busy && list.groups.todos[session.id] == true }
        // The backend holds one saved layout; it is copied to a string under the lock and parsed
        // outside it.
        val saved = synchronized(backend) { backend.groups.values.single().toString() }
        val server = org.json.JSONObject(saved)
        assertEquals("客户", server.getJSONArray("groups").getJSONObject(0).getString("name"))
        assertEquals(group.id, server.getJSONObject("assignments").getString(session.id))
        assertTrue(server.getJSONObject("archived").has(session.id))
        // Archiving drops the pin, so a session is never both.
        assertFalse(server.getJSONObject("pinned").has(session.id))
        // The to-do mark is saved as true for the moved session.
        assertTrue(server.getJSONObject("todos").getBoolean(session.id))
    }

    @Test
    fun aSessionIsCreatedRenamedTrashedAndRestored() {
        val vm = started(0)
        var created = ""
        // quickCreateSession reports the new session id through its callback.
        vm.quickCreateSession { created = it }
        waitFor("the create") { created.isNotBlank() && !vm.creatingSession }
        val server = synchronized(backend) { backend.sessions.getValue(created) }
        // A quick create goes to the home directory, the default workspace.
        assertEquals(home, server.directory)
        // No create is left pending once one has finished.
        assertFalse(vm.hasPendingSessionCreate())

        vm.renameSession(vm.state.value.sessions.first { it.id == created }, "周报")
        waitFor("the rename") { vm.state.value.sessions.any { it.id == created && it.title == "周报" } }
        // Kept in the cloud, the session then offers to cancel that (取消云端保存).
        vm.setSessionRetention(vm.state.value.sessions.first { it.id == created }, "keep")
        waitFor("the keep") { vm.state.value.sessions.any { it.id == created && it.retentionKeep } }

        vm.deleteSession(vm.state.value.sessions.first { it.id == created })
        // The wait is on the deletion's phase; the server row is then in the trash state, not
        // removed.
        waitFor("the trash") { vm.state.value.sessionDeletions[created]?.phase == SessionDeletionPhase.CONFIRMED }
        assertEquals("trash", server.state)
        // The local row stays in the list, marked with retentionState trash.
        assertEquals("trash", vm.state.value.sessions.first { it.id == created }.retentionState)

        // Opened afresh, the app finds it in the trash view (回收站) as the server lists it, and restores it from there.
        val later = started(1)
        val trashed = workbenchSessions(later.state.value, null, SessionView.TRASH, "", "", SessionListLayout.GROUP).single()
        assertEquals(created, trashed.id)
        // With no directory or search filter, the session shows under TRASH and nowhere under
        // ACTIVE.
        assertTrue(workbenchSessions(later.state.value, null, SessionView.ACTIVE, "", "", SessionListLayout.GROUP).isEmpty())
        later.setSessionRetention(trashed, "restore")
        // Restoring sets the server state back to active and posts a notice.
        waitFor("the restore") { server.state == "active" && later.state.value.notice == "已恢复会话（保护90天）" }
    }

    @Test
    fun aSessionIsMovedIntoAnotherEmployeesDirectoryAndTheMoveVerified() {
        // An administrator also works in the other users' directories.
        Api(Settings(app)).login("admin@example.test", "secret")
        val session = serverSession("迁移", "/home/admin")
        val vm = started(1)
        // The view model lists other users' workspaces: exactly one, whose directory is the home
        // directory.
        waitFor("the employees") { vm.state.value.employeeWorkspaces == listOf(EmployeeWorkspace("ann", home)) }
        vm.selectSession(vm.state.value.sessions.single())
        // Moves the selected session from its own directory into the home directory.
        vm.moveSessionDirectory(home)
        waitFor("the verified move") { vm.state.value.notice == "会话目录已更新" }
        assertEquals(home, session.directory)
        // The directory-move state is back to its default once the move is verified.
        assertEquals(SessionDirectoryState(), vm.sessionDirectory)
    }

    @Test
    fun aCreateWhoseOutcomeIsUnknownIsVerifiedAndNeverSubmittedTwice() {
        val vm = started(0)
        val identity = Settings(app).snapshot()
        // Receipts are kept for this identity, instance 1 and the home directory, the same target
        // quickCreateSession uses.
        val receipts = SessionCreateReceipt(app)
        // The request id never came back: the app refuses to create again.
        receipts.record(identity, 1, home, null, 0, "create")
        vm.quickCreateSession { }
        waitFor("the refusal") { !vm.creatingSession && vm.state.value.notice.isNotBlank() }
        assertTrue(vm.state.value.notice.endsWith("请点核验新建结果，不要重复创建"))
        // Nothing reached the backend: no session was created.
        assertTrue(synchronized(backend) { backend.sessions.isEmpty() })

        // With the accepted request on record, a retry only reads that request's result.
        val earlier = serverSession("先前的新建")
        synchronized(backend) {
            // The tunnel answers request 99 as done, with the earlier session as its data.
            backend.tunnel[99] = obj("request_id" to 99, "status" to "done", "response_status" to 200, "response" to obj("data" to earlier.json()))
        }
        receipts.record(identity, 1, home, null, 99, "create")
        var created = ""
        vm.quickCreateSession { created = it }
        waitFor("the verified create") { created.isNotBlank() && !vm.creatingSession }
        // The create resolves to the session the earlier request made.
        assertEquals(earlier.id, created)
        // No second session is made on the backend, and no create is left pending.
        assertEquals(1, synchronized(backend) { backend.sessions.size })
        assertFalse(vm.hasPendingSessionCreate())
    }

    @Test
    fun theListIsScopedByDirectoryAndSearchAndOrderedByPinsThenActivity() {
        // Two rows in the home directory and one in another, with activity times 1000, 3000 and
        // 2000.
        val rows = listOf(
            Session("ses_a", "甲", home, 1_000, ""),
            Session("ses_b", "乙", home, 3_000, ""),
            Session("ses_c", "丙", "/home/bob", 2_000, ""),
        )
        // These checks need no instance and no backend: the ordering works on the state alone.
        val state = AppState(sessions = rows, instance = null)
        fun ids(directory: String, search: String = "", layout: SessionListLayout = SessionListLayout.GROUP) =
            workbenchSessions(state, null, SessionView.ALL, directory, search, layout).map { it.id }
        // Newest first within the home directory: 3000 comes before 1000.
        assertEquals(listOf("ses_b", "ses_a"), ids(home))
        assertEquals(listOf("ses_c"), ids("/home/bob"))
        // An empty directory takes all rows, still newest first: 3000, 2000, 1000.
        assertEquals(listOf("ses_b", "ses_c", "ses_a"), ids(""))
        // The search also matches the directory ("项目").
        assertEquals(listOf("ses_c"), ids("", "bob"))
        // The TIME layout gives the same order for these rows.
        assertEquals(listOf("ses_b", "ses_c", "ses_a"), ids("", layout = SessionListLayout.TIME))
        // A pin beats newer activity.
        assertEquals(listOf("ses_a", "ses_b", "ses_c"), state.prioritizeSessionRows(rows, SessionTree(rows)) { it == "ses_a" }.map { it.id })
        // Views that need marks the list doesn't hold show nothing.
        assertTrue(workbenchSessions(state, null, SessionView.PINNED, "", "", SessionListLayout.GROUP).isEmpty())
        assertTrue(workbenchSessions(state, null, SessionView.NEEDS_REPLY, "", "", SessionListLayout.GROUP).isEmpty())
    }
}
