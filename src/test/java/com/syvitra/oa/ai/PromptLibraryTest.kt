/*
 * Tests PromptLibraryController and PromptLibraryScreen against the local Backend, reading each
 * owner's stored library through serverLibrary. In these tests every accepted save raises the
 * library's version by one, so the waits watch for a specific version to know a save landed.
 * Template loads are reported through the controller's callback into completed and checked against
 * the commands stored on the backend. The "prompt-receipts" preferences hold a pending load, so a
 * new controller verifies it instead of sending it again. Role checks compare an ordinary login
 * with an admin login on owner 0's library.
 */
package com.syvitra.oa.ai

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.User
import com.syvitra.oa.stub.obj
import com.syvitra.oa.stub.Session as StubSession
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The prompt library (PromptLibraryScreen and its controller, built as ChatScreen builds it) against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class PromptLibraryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    /**
     * Kept so that stop can close the launched activity.
     */
    private var activity: ActivityScenario<ComponentActivity>? = null
    /**
     * Scope for controllers built outside a composition; it is cancelled in stop.
     */
    private val scope = MainScope()
    private lateinit var settings: Settings
    /**
     * Each (mode, draft) pair the controller reports when a load completes.
     */
    private val completed = mutableListOf<Pair<String, String>>()

    @Before
    fun signIn() {
        settings = Settings(app)
        settings.baseUrl = backend.start()
        Api(settings).login("prompts@example.test", "secret")
    }

    @After
    fun stop() {
        activity?.close()
        scope.cancel()
        backend.stop()
    }


    /**
     * Id of the last user in the backend's list, which the tests treat as the most recent login's
     * account.
     */
    private fun me() = synchronized(backend) { backend.users.last().id }

    private fun serverLibrary(owner: Int) = synchronized(backend) { JSONObject(backend.libraries[owner].toString()) }

    /**
     * kind is "single" when exactly one step is given and "queue" otherwise.
     */
    private fun template(id: String, group: String, vararg steps: String) =
        obj("id" to id, "title" to "模板 $id", "group_id" to group, "kind" to if (steps.size == 1) "single" else "queue", "steps" to JSONArray(steps))

    /** The library as it stood on the server before the app read it. */
    private fun seed(owner: Int, vararg templates: JSONObject) = synchronized(backend) {
        // Seeds the library at version 1 with no groups.
        backend.libraries[owner] = obj("version" to 1, "groups" to JSONArray(), "templates" to JSONArray(templates))
    }

    /**
     * The draft lambda is read whenever the controller asks for it; the completion lambda appends
     * to completed.
     */
    private fun controller(session: String = "ses_p", draft: String = "") =
        PromptLibraryController(app, 1, session, scope, { draft }, { mode, text -> completed += mode to text })

    /**
     * Refreshes, then waits until a library is present and the controller is no longer busy.
     */
    private fun loaded(c: PromptLibraryController) = c.also {
        it.refresh()
        waitFor("the library") { it.library != null && !it.busy }
    }

    /**
     * The controller is built inside the composition with remember, using that composition's
     * scope. It is returned through a getter because it is assigned only once the content has
     * composed.
     */
    private fun screen(draft: String = ""): () -> PromptLibraryController {
        var controller: PromptLibraryController? = null
        activity = launchScreen(app) {
            val composeScope = rememberCoroutineScope()
            val c = remember { PromptLibraryController(app, 1, "ses_p", composeScope, { draft }, { mode, text -> completed += mode to text }) }
            controller = c
            PromptLibraryScreen(c) {}
        }
        return { controller!! }
    }

    /**
     * Finds the editable field matched by the given label text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun aGroupAndATemplateAreSavedReadBackAndUngroupedWhenTheGroupGoes() {
        val c = screen()
        waitFor("the library") { c().library != null && !c().busy }
        compose.onNodeWithText("分组").performClick()
        compose.onNodeWithText("新增分组").performClick()
        // An empty group name is refused before anything is sent.
        compose.onAllNodesWithText("保存").onLast().assertIsNotEnabled()
        // Once the name is typed, the save button becomes usable.
        field("分组名称").performTextInput("周报")
        compose.onAllNodesWithText("保存").onLast().performClick()
        // The first group save raises the version from 1 to 2.
        waitFor("the group") { serverLibrary(me()).getInt("version") == 2 && !c().busy }
        val group = serverLibrary(me()).getJSONArray("groups").getJSONObject(0)
        assertEquals("周报", group.getString("name"))

        compose.onNodeWithText("新建").performClick()
        field("标题").performTextInput("周报模板")
        field("第 1 步").performTextInput("写本周周报")
        // Opens the group picker from its current value and picks the new group.
        compose.onAllNodesWithText("未分组").onLast().performClick()
        compose.onAllNodesWithText("周报").onLast().performClick()
        compose.onAllNodesWithText("保存").onLast().performClick()
        waitFor("the template") { serverLibrary(me()).getInt("version") == 3 && !c().busy }

        // A separate controller reads the library fresh, showing that the group and template come
        // back from the server.
        val reloaded = loaded(controller()).library!!
        assertEquals(listOf(PromptGroup(group.getString("id"), "周报")), reloaded.groups)
        assertEquals(listOf("周报模板" to group.getString("id")), reloaded.templates.map { it.title to it.group })
        assertEquals(listOf("写本周周报"), reloaded.templates.single().steps)

        // Removing the group keeps its template, now ungrouped.
        compose.onNodeWithText("分组").performClick()
        compose.onNodeWithText("移除").performClick()
        compose.onAllNodesWithText("保存").onLast().performClick()
        // After the removal the groups array is empty and the template's group_id is an empty
        // string.
        waitFor("the removal") { serverLibrary(me()).getInt("version") == 4 && !c().busy }
        assertEquals(0, serverLibrary(me()).getJSONArray("groups").length())
        assertEquals("", serverLibrary(me()).getJSONArray("templates").getJSONObject(0).getString("group_id"))
    }

    @Test
    fun aTemplateIsLoadedIntoTheSessionQueueOrCopied() {
        // Registers the session on the backend so a load into it can create commands.
        synchronized(backend) { backend.sessions["ses_p"] = StubSession("ses_p", 1, "/home/prompts", null) }
        seed(me(), template("t1", "", "写本周周报"))
        val c = screen(draft = "草稿")
        waitFor("the library") { c().library != null && !c().busy }

        compose.onNodeWithText("复制内容").performClick()
        // Copying puts the single step's text on the system clipboard.
        assertEquals("写本周周报", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("已复制").assertExists()

        // The first click offers the choice and the click on the last matching node confirms it.
        compose.onNodeWithText("并入末尾").performClick()
        compose.onAllNodesWithText("并入末尾").onLast().performClick()
        waitFor("the load") { completed.isNotEmpty() && !c().busy }
        // The load reports mode "queue" with the current draft, clears pending, and adds one
        // backend command per step.
        assertEquals(listOf("queue" to "草稿"), completed)
        assertNull(c().pending)
        assertEquals(listOf("写本周周报"), synchronized(backend) { backend.commands.values.filter { it.session.id == "ses_p" }.map { it.text } })
    }

    @Test
    fun anAdminTransfersATemplateToAnotherOwner() {
        Api(settings).login("admin@example.test", "secret")
        val admin = me()
        // The second user is added after the admin login, which is why the admin id is captured
        // first.
        val bob = synchronized(backend) { User(backend.nextId(), "bob@example.test", "x").also { backend.users += it }.id }
        seed(admin, template("t1", "", "写周报"))
        val c = loaded(controller())
        assertTrue(c.admin)
        // transferTargets pairs each user id with a short name.
        assertTrue(bob to "bob" in c.transferTargets)
        // Reads the target's library into transferLibrary, which the transfer waits on.
        c.prepareTransfer(bob)
        waitFor("the target library") { c.transferLibrary != null && !c.busy }
        var done = false
        c.transfer(c.library!!.templates.single(), bob, "") { done = true }
        waitFor("the transfer") { done }
        // The template now sits only in the target's library.
        assertEquals(listOf("t1"), serverLibrary(bob).getJSONArray("templates").let { t -> (0 until t.length()).map { t.getJSONObject(it).getString("id") } })
        assertEquals(0, serverLibrary(admin).getJSONArray("templates").length())
        // Ownership changed: the library stays locked until it is read again.
        assertTrue(c.locked && c.library == null && c.pending == null)
        // Reading again clears the lock and shows the admin's now empty library.
        loaded(c)
        assertFalse(c.locked)
        assertTrue(c.library!!.templates.isEmpty())
    }

    @Test
    fun editingAndTransferFollowTheOperatorsRole() {
        // Owner 0's library is seeded for the member to read.
        seed(0, template("s1", "", "共享模板"))
        val member = loaded(controller())
        // A member may edit their own library.
        assertTrue(member.canEdit)
        member.selectOwner(0)
        waitFor("the shared library") { member.library != null && !member.busy }
        // A member reads the shared library but may neither change nor transfer it.
        assertFalse(member.canEdit || member.admin)
        // Both calls return without work for this member: busy stays false and the stored version
        // stays 1.
        member.save(member.library!!.copy(templates = emptyList()))
        member.transfer(member.library!!.templates.single(), me(), "") {}
        assertFalse(member.busy)
        assertEquals(1, serverLibrary(0).getInt("version"))

        Api(settings).login("admin@example.test", "secret")
        // An admin may edit owner 0's library.
        val admin = loaded(controller())
        admin.selectOwner(0)
        waitFor("the shared library") { admin.library != null && !admin.busy }
        assertTrue(admin.canEdit)
    }

    @Test
    fun aSaveOverANewerRevisionIsRefusedAndLocksUntilReload() {
        val c = loaded(controller())
        // Someone else saves first.
        Api(settings).call("PUT", "/prompt-library?owner_id=${me()}", JSONObject().put("version", 1)
            .put("groups", JSONArray().put(obj("id" to "g1", "name" to "他人"))).put("templates", JSONArray()))
        // The save is based on version 1 while the server is already at 2. It is refused, the
        // controller is locked and blocked, and the other writer's group stays on the server.
        c.save(c.library!!.copy(groups = listOf(PromptGroup("g2", "我的"))))
        waitFor("the refusal") { c.error.isNotBlank() && !c.busy }
        assertTrue(c.locked && c.blocked)
        assertEquals("他人", serverLibrary(me()).getJSONArray("groups").getJSONObject(0).getString("name"))
        // Reloading takes the newer revision and clears blocked.
        loaded(c)
        assertFalse(c.blocked)
        assertEquals(listOf(PromptGroup("g1", "他人")), c.library!!.groups)
    }

    @Test
    fun aPendingLoadIsVerifiedAgainstItsReceiptAndNeverSentAgain() {
        synchronized(backend) { backend.sessions["ses_p"] = StubSession("ses_p", 1, "/home/prompts", null) }
        seed(me(), template("t1", "", "一步"))
        val receipts = app.getSharedPreferences("prompt-receipts", Context.MODE_PRIVATE)
        // Receipts are keyed by settings key, instance 1 and session; commit with check makes the
        // write synchronous and fail loudly.
        fun stored(value: String) = check(receipts.edit().putString("${settings.snapshot().key}|1|ses_p", value).commit())
        fun commands() = synchronized(backend) { backend.commands.size }
        // The load reached the server, but its answer was lost before the app crashed.
        val request = obj("request_id" to "r-1", "session_id" to "ses_p", "mode" to "queue", "library_owner_id" to me(),
            "version" to 1, "draft" to "草稿", "template_id" to "t1", "step_models" to JSONArray())
        // The server records request "r-1" and creates its command, while the app never saw the
        // answer.
        Api(settings).call("POST", "/opencode-instances/1/prompt-loads", request)
        stored(request.toString())
        // The controller reads the stored receipt when it is built and stays blocked until it is
        // verified.
        val c = controller()
        assertTrue(c.blocked)
        // The server's record matches the receipt, so the load completes without resending and the
        // command count stays 1.
        c.verify()
        waitFor("the verification") { completed.isNotEmpty() && !c.busy }
        assertEquals(listOf("queue" to "草稿"), completed)
        assertNull(c.pending)
        assertEquals(1, commands())

        // A receipt the server's record does not match stays pending.
        stored(JSONObject(request.toString()).put("mode", "replace").toString())
        // The receipt now says "replace", which differs from the server's record for "r-1", so
        // verification reports an error and the load stays pending and blocked.
        val mismatched = controller()
        mismatched.verify()
        waitFor("the mismatch") { mismatched.error.isNotBlank() && !mismatched.busy }
        assertTrue(mismatched.pending != null && mismatched.blocked)

        // A corrupt receipt is never resubmitted.
        stored("{broken")
        // A receipt that cannot be parsed leaves the controller blocked with an error and sends
        // nothing.
        val corrupt = controller()
        corrupt.verify()
        waitFor("the refusal") { corrupt.error.isNotBlank() && !corrupt.busy }
        assertTrue(corrupt.blocked)
        assertEquals(1, commands())

        // A load the server rejects drops its receipt.
        receipts.edit().clear().commit()
        // With no receipt stored, this controller starts unblocked.
        val rejected = loaded(controller())
        // The server rejects a template id it does not hold; the receipt is dropped, so the
        // controller is not blocked and completed gains no entry.
        rejected.load(PromptTemplate("absent", "无", "", listOf("x")), "queue")
        waitFor("the rejection") { rejected.error.isNotBlank() && !rejected.busy }
        assertFalse(rejected.blocked)
        assertEquals(1, completed.size)
    }
}
