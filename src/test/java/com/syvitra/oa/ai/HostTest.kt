/*
 * Robolectric tests drive the Host view model and screen against an in-process Backend stub, whose
 * address reaches the app through the "oa.sites" system property. Each test adopts a unified
 * account, takes a HostViewModel from the shared ViewModelStore and waits until it has listed
 * servers. It then checks the outcome in one of three places: the Compose tree, the model's state,
 * or the JSON the stub stores. Every read or write of the stub's collections holds the backend's
 * lock, because the server answers requests on its own threads.
 */
package com.syvitra.oa.ai

import android.app.Application
import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.ai.projects.HostMcpPulse
import com.syvitra.oa.ai.projects.HostMcpViewModel
import com.syvitra.oa.ai.projects.HostScreen
import com.syvitra.oa.ai.projects.HostStore
import com.syvitra.oa.ai.projects.HostViewModel
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.User
import com.syvitra.oa.stub.obj
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostTest {
    /**
     * An empty compose rule starts no activity of its own, so each screen is launched through
     * launchScreen and kept in scenarios so that it can be closed afterwards.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    /**
     * One store is shared by connected() and the MCP model, so a second lookup of the same class
     * within a test returns the same instance.
     */
    private val models = ViewModelStore()
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @Before
    fun start() { System.setProperty("oa.sites", backend.start()) }

    @After
    fun stop() {
        System.clearProperty("oa.sites")
        scenarios.forEach { it.close() }
        // Clearing the store calls onCleared on every view model created through it before the
        // backend stops.
        models.clear()
        backend.stop()
    }


    /**
     * Returns the adopted user, whose id later serves as the MCP subject and the owner id.
     */
    private fun unified(email: String) = adoptUnifiedAccount(app, backend, email)

    /**
     * A getter, so each use builds a new AndroidViewModelFactory that hands the application to the
     * AndroidViewModel subclasses.
     */
    private val factory get() = ViewModelProvider.AndroidViewModelFactory(app)

    /** The Host model as MainActivity makes it active, once its servers are listed. */
    private fun connected(): HostViewModel {
        val vm = ViewModelProvider(models, factory)[HostViewModel::class.java]
        vm.setActive(true)
        // All three conditions are needed: connected alone may still be true while the first load
        // is running with an empty list.
        waitFor("the servers") { vm.state.value.connected && !vm.state.value.loading && vm.state.value.servers.isNotEmpty() }
        return vm
    }

    /** The screen joined to the model as HostContent joins them, in list mode. */
    private fun show(vm: HostViewModel) {
        // The callbacks map to refresh, a no-op, a "check" operation on a server, and a "metadata"
        // operation that carries the edited fields.
        launchScreen(app) { HostScreen(vm.state.value, vm::refresh, {}, { s -> vm.operate(s, "check") }, { s, c -> vm.operate(s, "metadata", c) }) }.also(scenarios::add)
        compose.onNodeWithText("列表").performClick()
    }

    @Test
    fun serversAreListedSearchedAndFilteredByGroup() {
        synchronized(backend) {
            // A third server in its own group, so that the group filter has a row to keep and rows
            // to hide.
            backend.sites.hostServers += obj("id" to "srv-3", "num_id" to 3, "name" to "cache-1", "host" to "cache-1.internal.example",
                "port" to 22, "group_name" to "测试", "status" to "online", "enabled" to true, "projects" to JSONArray())
        }
        unified("admin@example.test")
        val vm = connected()
        // This launch passes only the first three arguments and leaves out the check and metadata
        // callbacks.
        launchScreen(app) { HostScreen(vm.state.value, vm::refresh, {}) }.also(scenarios::add)
        // Before switching to the list, the default view labels the server as "1 · web-1". In the
        // list, rows read "#1 web-1".
        compose.onNodeWithText("1 · web-1").assertExists()
        compose.onNodeWithText("列表").performClick()
        compose.onNodeWithText("#1 web-1", substring = true).assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("db")
        compose.onNodeWithText("#2 db-1", substring = true).assertExists()
        compose.onNodeWithText("#1 web-1", substring = true).assertDoesNotExist()
        // The search text is cleared first. Otherwise "db" would still hide cache-1 when the group
        // filter is applied.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.onNodeWithText("全部").performClick()
        compose.onNodeWithText("测试").performClick()
        compose.onNodeWithText("#3 cache-1", substring = true).assertExists()
        compose.onNodeWithText("#2 db-1", substring = true).assertDoesNotExist()
    }

    @Test
    fun anAdministratorSeesDetailsWithBackupsAndRunsAResourceCheck() {
        unified("admin@example.test")
        val vm = connected()
        // Backup plans load after the server list, so the detail dialog could otherwise open
        // without the backup line.
        waitFor("the backups") { vm.state.value.backupPlans != null }
        show(vm)
        // The row status changes from "尚未采集" before the check to "在线" after it, which shows the
        // list was refreshed from the server's result.
        compose.onNodeWithText("#1 web-1 · 尚未采集", substring = true).performClick()
        compose.onNodeWithText("查看资源详情").performClick()
        // The search is limited to the dialog, so the same text elsewhere on the screen cannot
        // satisfy it.
        compose.onNode(hasText("备份：1 启用 · 最近成功", substring = true) and hasAnyAncestor(isDialog())).assertExists()
        compose.onNodeWithText("检测").performClick()
        compose.onNodeWithText("开始检测").performClick()
        // Operation results are keyed by server id, so "srv-1" belongs to web-1.
        waitFor("the check") { vm.state.value.operationResults["srv-1"] != null }
        assertTrue(vm.state.value.operationResults.getValue("srv-1").succeeded)
        compose.onNodeWithText("检测完成，已按服务端结果更新资源状态").assertExists()
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("#1 web-1 · 在线", substring = true).assertExists()
    }

    @Test
    fun basicInfoIsEditedOnTheScreenAndReadBack() {
        unified("admin@example.test")
        val vm = connected()
        show(vm)
        // The list composes rows lazily, so it scrolls to the key "srv-2" before the row can be
        // found and clicked.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("srv-2")
        compose.onNodeWithText("#2 db-1", substring = true).performClick()
        compose.onNodeWithText("编辑基本信息").performClick()
        // Each field is found by the text it currently holds, since the fields are not otherwise
        // labelled in the tree.
        compose.onNode(hasSetTextAction() and hasText("db-1")).performTextReplacement("db-main")
        compose.onNode(hasSetTextAction() and hasText("生产")).performTextReplacement("备用")
        compose.onNodeWithText("保存").performClick()
        waitFor("the saved info") { vm.state.value.operationResults["srv-2"]?.succeeded == true }
        // The stored object is copied through toString while the lock is held, so the assertion
        // reads a snapshot rather than the shared mutable object.
        val saved = synchronized(backend) { JSONObject(backend.sites.hostServers[1].toString()) }
        assertEquals("db-main" to "备用", saved.getString("name") to saved.getString("group_name"))
        // A refresh reads the list back from the server, which proves the edit survives a round
        // trip and not only a local update.
        vm.refresh()
        waitFor("the list read back") { vm.state.value.servers[1].let { it.name == "db-main" && it.group == "备用" } }
        compose.onNodeWithText("#2 db-main", substring = true).assertExists()
    }

    @Test
    fun anMcpTokenIsCreatedExportedAndRevoked() {
        val subject = unified("admin@example.test").id.toString()
        val server = connected().state.value.servers[0]
        val mcp = ViewModelProvider(models, factory)[HostMcpViewModel::class.java]
        mcp.open(server, subject)
        // An empty error after loading is the only signal that the token list was fetched.
        waitFor("the token list") { !mcp.state.value.loading && mcp.state.value.error.isEmpty() }
        mcp.create("ci", 30, false)
        waitFor("the token") { !mcp.state.value.busy && mcp.state.value.items.isNotEmpty() }
        // config() returns JSON text in which the server entry is keyed "syvitra-" followed by the
        // server id.
        val config = JSONObject(mcp.config()!!).getJSONObject("mcpServers").getJSONObject("syvitra-srv-1")
        assertEquals("https://host.example/api/mcp/rpc", config.getString("url"))
        // The bearer value must be "gs_mcp_" followed by exactly 48 lowercase hex characters.
        assertTrue(config.getJSONObject("headers").getString("Authorization").matches(Regex("Bearer gs_mcp_[a-f0-9]{48}")))
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        mcp.copyConfig(app, server)
        assertEquals(mcp.config(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Stopping the pulse replaces the clip with empty text, so the token does not stay on the
        // clipboard.
        HostMcpPulse.stop(app)
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // single() also asserts that exactly one token exists.
        mcp.revoke(mcp.state.value.items.single().id)
        // A nonzero revoked value marks the token as revoked. After that the model keeps no
        // secret.
        waitFor("the revocation") { !mcp.state.value.busy && mcp.state.value.items.single().revoked > 0 }
        assertNull(mcp.state.value.secret)
    }

    @Test
    fun onlyAdministratorsSeeBackupsAndTokensAndOnlyOwnersOrAdministratorsEdit() {
        // Ann is a user without administrator rights in the stub.
        val user = unified("ann@example.test")
        val vm = connected()
        val state = vm.state.value
        assertEquals(null to "备份：仅管理员可见", state.backupPlans to state.backupNotice)
        val mcp = ViewModelProvider(models, factory)[HostMcpViewModel::class.java]
        mcp.open(state.servers[0], state.subject)
        // The refusal is set synchronously by open, so no wait is needed.
        assertEquals("请先使用有权限的统一账户连接 Host", mcp.state.value.error)
        val change = JSONObject().put("notes", "mine")
        // A null return means the edit was refused without starting an operation.
        assertNull(vm.operate(state.servers[1], "metadata", change))
        // Making Ann the owner on the server and refreshing should be enough for the same edit to
        // be accepted.
        synchronized(backend) { backend.sites.hostServers[1].put("owner_id", user.id.toString()) }
        vm.refresh()
        waitFor("the ownership") { vm.state.value.servers[1].ownerId == user.id.toString() && !vm.state.value.loading }
        assertNotNull(vm.operate(vm.state.value.servers[1], "metadata", change))
        waitFor("the owner's edit") { vm.state.value.operationResults["srv-2"]?.succeeded == true }
        assertEquals("mine", synchronized(backend) { backend.sites.hostServers[1].getString("notes") })
    }

    @Test
    fun anExpiredHostSessionIsExchangedAgainAndAnExpiredIdentityAsksToLogIn() {
        unified("admin@example.test")
        val vm = connected()
        val first = HostStore(app).snapshot()!!.cookie
        // Only the host site's sessions are dropped. The identity session stays, so the model can
        // exchange it for a new host cookie.
        synchronized(backend) { backend.logins.values.removeAll { it.site == "host.example" } }
        vm.setActive(false)
        // Turning the model off and on forces it to reconnect, the same as MainActivity
        // reactivating it.
        vm.setActive(true)
        waitFor("the new session") { HostStore(app).snapshot()?.cookie.let { it != null && it != first } && vm.state.value.servers.size == 2 }
        // Removing every login, identity included, leaves nothing to exchange. The model must then
        // ask for a login and empty its server list.
        synchronized(backend) { backend.logins.clear() }
        vm.setActive(false)
        vm.setActive(true)
        waitFor("the login prompt") { vm.state.value.needsLogin }
        assertTrue(vm.state.value.servers.isEmpty())
    }
}
