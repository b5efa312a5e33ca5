/*
 * Drives DomainViewModel and DomainScreen against a Backend whose base URL reaches the app through
 * the oa.sites system property, with a unified account adopted before each test. View models come
 * from a ViewModelStore that stop clears. Their NativeProjectClient uses an OkHttp client whose
 * interceptor can lose the reply to one write. Writes go through send, which gives each a request
 * id, a scope that keys its pending record and a read-back path; tests then wait in selected for
 * the state of the object read back. Screen tests stop the Compose clock and move it by hand with
 * frames, so no wait runs into the 30 s refresh loop.
 */
package com.syvitra.oa.ai

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.ai.projects.DomainScreen
import com.syvitra.oa.ai.projects.DomainViewModel
import com.syvitra.oa.ai.projects.NativeGrant
import com.syvitra.oa.ai.projects.NativeProject
import com.syvitra.oa.ai.projects.NativeProjectClient
import com.syvitra.oa.ai.projects.NativeProjectViewModel
import com.syvitra.oa.ai.projects.ProjectTransport
import com.syvitra.oa.ai.projects.domainStep
import com.syvitra.oa.ai.projects.jsonObjects
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.User
import java.io.IOException
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class DomainTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    /**
     * Cleared in stop, which ends every view model made in the test.
     */
    private val models = ViewModelStore()
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    /** The network under the app: the reply to the next write to path `drop` is lost. */
    @Volatile private var drop: String? = null
    /**
     * A request to drop's path resets drop first, so only that one write is affected. The request
     * still reaches the server and its response is closed before the IOException is thrown, so the
     * write is applied while the app gets no answer.
     */
    private val http = ProjectTransport.client.newBuilder().addInterceptor { chain ->
        val request = chain.request()
        if (request.url.encodedPath == drop) { drop = null; chain.proceed(request).close(); throw IOException("reply lost") }
        chain.proceed(request)
    }.build()

    @Before
    fun start() {
        // The app reads this property as the site address; stop clears it so the next test starts
        // without it.
        System.setProperty("oa.sites", backend.start())
        adoptUnifiedAccount(app, backend, "ann@example.test", "pw")
    }

    @After
    fun stop() {
        scenarios.forEach { it.close() }
        models.clear()
        backend.stop()
        System.clearProperty("oa.sites")
    }


    /**
     * Always the view model under the key domain, so repeated calls in one test return the same
     * instance. It is activated, and the wait ends once the metadata, availability_tasks included,
     * has loaded.
     */
    private fun domain(): DomainViewModel = ViewModelProvider(models, object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = DomainViewModel(app, NativeProjectClient(NativeProject.DOMAIN, http)) as T
    })["domain", DomainViewModel::class.java].also { vm ->
        vm.setActive(true)
        waitFor("the data") { vm.state.value.connected && !vm.state.value.loading && vm.state.value.data.has("availability_tasks") }
    }

    private fun selected(vm: DomainViewModel, state: String): JSONObject {
        // Ends when the selected object has that state and no write is in flight, then returns
        // that object.
        waitFor("a selected $state") { vm.state.value.selected?.optString("state") == state && !vm.state.value.writing }
        return vm.state.value.selected!!
    }

    /** A write as the screen sends it: the request id names the pending record and the read-back. */
    private fun send(vm: DomainViewModel, path: String, body: JSONObject, readback: String = "", scope: String = "create:") {
        // The request id is the body's own, or a new one added to it, so a body sent twice keeps
        // its id. The pending scope is the prefix plus that id, and {id} in the read-back path
        // becomes it: tasks/{id} with id r reads back tasks/r.
        val request = body.optString("request_id").ifBlank { NativeProjectViewModel.newRequestId().also { body.put("request_id", it) } }
        vm.submit(path, body, scope + request, request, readback = readback.replace("{id}", request))
    }

    /**
     * A step for action, with the other arguments of domainStep fixed for every test.
     */
    private fun step(action: String) = domainStep(action, "", true, "", "strict", true, false)

    private fun showScreen(vm: DomainViewModel) {
        launchScreen(app) { DomainScreen(vm) {} }.also(scenarios::add)
        // Waiting for Compose to idle moves the looper clock on while anything animates, and with it the 30 s
        // refresh loop; the frames are advanced by hand instead.
        compose.mainClock.autoAdvance = false
        frames()
    }

    private fun frames() {
        // Eight 50 ms steps, 400 ms in all, far from the 30 s refresh. Each step moves the Compose
        // clock and the main looper together.
        repeat(8) { compose.mainClock.advanceTimeBy(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        compose.waitForIdle()
    }

    private fun tap(text: String) {
        // The click goes straight to the node's OnClick action, and frames then lets the screen
        // settle.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        frames()
    }

    @Test
    fun metadataTasksQueuesTemplatesAndAvailabilityAreLoaded() {
        val data = domain().state.value.data
        // Fresh metadata holds six actions, the credentials the Backend offers, and empty lists of
        // tasks, queues, templates and availability tasks.
        assertEquals(6, data.getJSONArray("actions").length())
        assertEquals("cloudflare", data.getJSONArray("credentials").getJSONObject(0).getString("id"))
        assertEquals("aliyun", data.getJSONObject("availability").getJSONArray("credentials").getJSONObject(0).getString("id"))
        listOf("tasks", "queues", "templates", "availability_tasks").forEach { assertEquals(it, 0, data.getJSONArray(it).length()) }
    }

    @Test
    fun aTaskIsPreviewedThenConfirmedWithItsTypedTextAndRunOnTheScreen() {
        val vm = domain()
        showScreen(vm)
        // Account, domain and action are filled in as a user would before the task is submitted
        // for preview.
        tap("Cloudflare 账号：请选择")
        tap("Cloudflare 授权")
        compose.onNode(hasSetTextAction()).performTextInput("shop.example")
        tap("操作：请选择操作")
        tap("添加站点")
        tap("提交域名任务")
        val task = selected(vm, "preview_ready")
        assertEquals("shop.example", task.getJSONArray("domains").getString(0))
        frames()
        // The preview asks for a confirmation sentence that names the count of domains, here one.
        compose.onNodeWithText("必须输入：执行1个域名").assertExists()
        val confirm = compose.onNode(hasSetTextAction() and hasText("确认语句"))
        confirm.performTextInput("执行1个")
        frames()
        // A prefix of the sentence leaves the button disabled; only the whole sentence enables it.
        compose.onNodeWithText("确认执行").assertIsNotEnabled()
        confirm.performTextReplacement("执行1个域名")
        frames()
        compose.onNodeWithText("确认执行").assertIsEnabled()
        tap("确认执行")
        val done = selected(vm, "succeeded")
        assertEquals("succeeded", done.getJSONArray("results").getJSONObject(0).getString("status"))
        // A finished write leaves no pending record.
        assertEquals(0, vm.state.value.pending.length())
    }

    @Test
    fun aQueueIsReviewedStartedAndPaused() {
        val vm = domain()
        val id = NativeProjectViewModel.newRequestId()
        val path = "/api/domain-operations/queues/$id"
        // The review covers two domains and eight steps, one zone_add followed by seven ssl_https.
        send(vm, "/api/domain-operations/queues/review", step("zone_add").put("request_id", id).put("credential", "cloudflare")
            .put("domains", "a.example, b.example").put("name", "上线").put("steps", JSONArray(listOf(step("zone_add")) + List(7) { step("ssl_https") })), path)
        val review = selected(vm, "review_ready")
        // Starting needs the confirmation the review returned; its scope uses execute: and it
        // reads back the queue itself.
        send(vm, "$path/start", JSONObject().put("request_id", id).put("confirmation", review.getString("confirmation")), path, "execute:")
        selected(vm, "running")
        send(vm, "$path/control", JSONObject().put("action", "pause"), path, "control:")
        val paused = selected(vm, "paused").getInt("done")
        // A running queue takes one step each time it is read; the reads before the pause are fewer than its steps.
        assertTrue(paused in 1..7)
        // Reading a paused queue again does not move it on, so done stays the same.
        vm.inspect(path)
        waitFor("a second read") { !vm.state.value.writing }
        assertEquals(paused, selected(vm, "paused").getInt("done"))
        assertEquals(0, vm.state.value.pending.length())
    }

    @Test
    fun anAvailabilityQueryIsAnswered() {
        val vm = domain()
        // {id} becomes this write's request id, so the task is read back under it.
        send(vm, "/api/domain-availability/tasks", JSONObject().put("credential", "aliyun").put("domains", "free-name.example"), "/api/domain-availability/tasks/{id}")
        val result = selected(vm, "succeeded").getJSONArray("results").getJSONObject(0)
        assertEquals("free-name.example", result.getString("domain"))
        assertTrue(result.getBoolean("available"))
        // The new task also shows up in the metadata list.
        waitFor("the task list") { vm.state.value.data.getJSONArray("availability_tasks").length() == 1 }
    }

    @Test
    fun aCloudflareAccountIsSavedAndOffered() {
        val vm = domain()
        send(vm, "/api/domain-operations/accounts", JSONObject().put("credential", "cloudflare"), "/api/domain-operations/accounts/{id}")
        // The saved account is read back in the selected object before the metadata is refreshed.
        waitFor("the account") { vm.state.value.selected?.optJSONArray("accounts")?.length() == 1 && !vm.state.value.writing && !vm.state.value.loading }
        vm.refresh()
        waitFor("the metadata") { vm.state.value.data.getJSONArray("accounts").length() == 1 }
    }

    @Test
    fun aTemplateIsSavedReadBackAndUpdatedAtItsRevision() {
        val vm = domain()
        val id = NativeProjectViewModel.newRequestId()
        // Each save is keyed template: plus the same id, and carries the revision it was based on.
        fun save(revision: Int, name: String) {
            vm.submit("/api/domain-operations/templates/save", JSONObject().put("id", id).put("revision", revision).put("name", name)
                .put("steps", JSONArray(listOf(step("zone_add")))), "template:$id", id)
            waitFor("the save") { !vm.state.value.writing && !vm.state.value.loading }
        }
        fun saved() = jsonObjects(vm.state.value.data.getJSONArray("templates")).single()
        save(0, "新站")
        waitFor("the list") { vm.state.value.data.getJSONArray("templates").length() == 1 }
        // A first save at revision 0 is stored as revision 1; the next save at 1 gives 2.
        assertEquals(1, saved().getInt("revision"))
        save(1, "新站（改）")
        waitFor("the update") { saved().getInt("revision") == 2 }
        assertEquals("新站（改）", saved().getString("name"))
        // Revision 1 is stale once the server holds 2. The save is refused with an error, the name
        // stays, and nothing is left pending for a retry.
        save(1, "旧稿")
        assertEquals("模板已在别处修改；不会自动重投", vm.state.value.error)
        assertEquals("新站（改）", saved().getString("name"))
        assertEquals(0, vm.state.value.pending.length())

        // A combo saved twice from the screen updates its own template.
        showScreen(vm)
        tap("组合任务")
        compose.onNode(hasSetTextAction() and hasText("组合名称")).performTextInput("上线组合")
        tap("操作：请选择操作")
        tap("添加站点")
        tap("加入当前动作")
        // The first save creates the combo template under its typed name.
        tap("保存组合模板")
        fun templates() = jsonObjects(vm.state.value.data.getJSONArray("templates")).map { it.getString("name") }
        waitFor("the combo") { !vm.state.value.writing && "上线组合" in templates() }
        compose.onNode(hasSetTextAction() and hasText("上线组合")).performTextReplacement("上线组合二")
        frames()
        // After the rename, the second save replaces the combo's own template, so the list holds
        // only the earlier template and the renamed combo.
        tap("保存组合模板")
        waitFor("the combo's update") { !vm.state.value.writing && !vm.state.value.loading && "上线组合二" in templates() }
        assertEquals(listOf("新站（改）", "上线组合二"), templates())
    }

    @Test
    fun anUnconfirmedWriteHoldsBackOthersUntilItIsInspectedAndRecovered() {
        val vm = domain()
        // The server applies this preview, but its reply is lost.
        drop = "/api/domain-operations/preview"
        val body = step("zone_add").put("credential", "cloudflare").put("domains", "lost.example")
        send(vm, "/api/domain-operations/preview", body, "/api/domain-operations/tasks/{id}")
        waitFor("the lost reply") { !vm.state.value.writing }
        // This is the one pending record, keyed by the scope of the lost write.
        val scope = vm.state.value.pending.keys().next()
        // The copy carries the request id that send put into body. It therefore has the same scope
        // and is refused while the earlier write is unconfirmed.
        send(vm, "/api/domain-operations/preview", JSONObject(body.toString()), "/api/domain-operations/tasks/{id}")
        assertEquals("原操作结果尚未确认，请先核对原任务", vm.state.value.error)
        // Inspecting the pending record reads the task back by its request id and then clears the
        // record.
        vm.selectInspectOption(vm.state.value.pending.getJSONObject(scope))
        assertEquals("lost.example", selected(vm, "preview_ready").getJSONArray("domains").getString(0))
        waitFor("the record cleared") { vm.state.value.pending.length() == 0 }
        vm.refresh()
        // The server holds exactly one task: the lost write was applied once and the refused retry
        // was never sent.
        waitFor("the task list") { !vm.state.value.loading && vm.state.value.data.getJSONArray("tasks").length() == 1 }
    }

    @Test
    fun aWrongConfirmationAndAPathOutsideTheAllowListAreRefused() {
        val vm = domain()
        send(vm, "/api/domain-operations/preview", step("zone_add").put("credential", "cloudflare").put("domains", "x.example"), "/api/domain-operations/tasks/{id}")
        val task = selected(vm, "preview_ready")
        val path = "/api/domain-operations/tasks/${task.getString("id")}"
        // A confirmation that is not the required sentence is refused, and the task stays in
        // preview without results.
        send(vm, "$path/execute", JSONObject().put("request_id", task.getString("id")).put("confirmation", "执行"), path, "execute:")
        waitFor("the refusal") { !vm.state.value.writing }
        vm.clearSelected()
        vm.inspect(path)
        waitFor("the task read again") { vm.state.value.selected != null }
        assertEquals("preview_ready", vm.state.value.selected!!.getString("state"))
        assertTrue(!vm.state.value.selected!!.has("results"))
        assertEquals(0, vm.state.value.pending.length())
        // A client without the test interceptor, used only to check paths before any request is
        // made.
        val client = NativeProjectClient(NativeProject.DOMAIN)
        val grant = NativeGrant("1", "__Host-gs_domain_session=${"a".repeat(64)}", "csrf", "")
        val before = backend.server.requestCount
        // Each path is refused: a dot segment, a wrong-case segment, a query, another project's
        // prefix and an empty segment.
        listOf("/api/domain-operations/../me", "/api/domain-operations/Tasks", "/api/domain-operations?x=1", "/api/drive/library", "/api/domain-operations//tasks")
            .forEach { assertThrows(it, IllegalArgumentException::class.java) { client.call(grant, "GET", it) } }
        // Refused paths never reach the network, so the server's request count is unchanged.
        assertEquals(before, backend.server.requestCount)
    }
}
