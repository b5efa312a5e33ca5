/*
 * Opens a chat session through AppViewModel and drives ChatScreen with Compose test actions,
 * checking how the engine's requests are answered and how the diagnostics are reached. signIn()
 * points Settings at the started Backend and logs in before each test. chat() registers the
 * session, waits until the model lists it and has loaded its history, and then shows the screen
 * with the shared InteractionViewModel. Backend state is read under synchronized(backend), the
 * same lock the custom dispatcher holds while it answers requests.
 */
package com.syvitra.oa.ai

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.arr
import com.syvitra.oa.stub.data
import com.syvitra.oa.stub.obj
import com.syvitra.oa.stub.Session as StubSession
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the engine asks of the user in the chat (permissions, question forms) and the chat's diagnostics, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatInteractionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    /**
     * The model is created on first use, and stop() calls stopMonitoring() on it after each test.
     */
    private val interaction by lazy { InteractionViewModel(app) }

    @Before
    fun signIn() {
        val settings = Settings(app)
        settings.baseUrl = backend.start()
        Api(settings).login("chat@example.test", "secret")
    }

    @After
    fun stop() {
        interaction.stopMonitoring()
        backend.stop()
    }


    /**
     * assertExists fails both when no node matches and when more than one does, so this returns
     * false in either case instead of throwing, which lets it be used inside waitFor and negated.
     */
    private fun shown(text: String) = runCatching { compose.onNodeWithText(text, substring = true).assertExists() }.isSuccess

    /** The chat of a new stand-in session, opened through AppViewModel, on screen. */
    private fun chat(session: StubSession) {
        synchronized(backend) { backend.sessions[session.id] = session }
        val vm = AppViewModel(app)
        // selectSession takes the listed object, so the test first waits until the model's list
        // contains the new session.
        waitFor("the sessions") { vm.state.value.sessions.any { it.id == session.id } }
        vm.selectSession(vm.state.value.sessions.first { it.id == session.id })
        // The history counts as loaded once lastSyncedAt is above zero and message loading has
        // stopped.
        waitFor("the history") { vm.state.value.lastSyncedAt > 0 && !vm.state.value.loadingMessages }
        launchScreen(app) {
            // Delegating to vm.state makes the screen recompose whenever the model's state
            // changes.
            val state by vm.state
            ChatScreen(state, vm, interaction, back = {}, onOpenFile = {})
        }
    }

    @Test
    fun aPermissionAndAQuestionRaisedByTheEngineAreAnsweredFromTheChat() {
        val session = StubSession("ses_ask", 1, "/home/chat", null)
        // getValue throws if the session has no pending list under that key.
        session.pending.getValue("permission") += obj("id" to "per_1", "permission" to "bash", "message" to "列出文件",
            "patterns" to arr(listOf("ls -la")))
        session.pending.getValue("form") += obj("id" to "que_1", "title" to "部署到哪个环境？",
            "fields" to arr(listOf(obj("key" to "env", "label" to "环境", "type" to "text", "required" to true))))
        // The engine fails the first reply to the permission; it can then be answered again.
        var refused = true
        backend.server.dispatcher = object : Dispatcher() {
            // The whole dispatch runs under the backend lock, so the refused flag and the tunnel
            // entry change together with backend.dispatch and with the test's own locked reads.
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(backend) {
                // The body is read from a clone so that backend.dispatch can still read the
                // original.
                val body = request.body.clone().readUtf8()
                // Only the first reply to per_1 is intercepted. It is answered as queued while its
                // tunnel record already says failed. Setting refused to false then lets every
                // later request through to backend.dispatch.
                if (refused && request.requestUrl!!.encodedPath.endsWith("/requests") && JSONObject(body).getString("path").endsWith("per_1/reply")) {
                    refused = false
                    val rid = backend.nextId()
                    backend.tunnel[rid] = obj("request_id" to rid, "status" to "failed", "error_message" to "引擎暂不可用")
                    data(obj("request_id" to rid, "status" to "queued"))
                } else backend.dispatch(request)
            }
        }
        chat(session)

        waitFor("the permission request") { shown("AI 请求权限：bash") }
        assertTrue(shown("等待你的确认") && shown("ls -la") && shown("部署到哪个环境？"))
        compose.onNodeWithText("允许一次").performClick()
        // After the failed reply the prompt stays on screen, so the same button can be pressed
        // again.
        waitFor("the failed reply") { shown("提交未成功") }
        compose.onNodeWithText("允许一次").performClick()
        // Waits both for the recorded per_1 reply and for the permission prompt to leave the chat.
        waitFor("the permission reply") { synchronized(backend) { session.replies.any { it.getString("id") == "per_1" } } && !shown("AI 请求权限") }

        // The required field's label carries a trailing asterisk.
        compose.onNodeWithText("环境 *").performTextInput("预发")
        compose.onNodeWithText("提交").performClick()
        waitFor("the answer") { synchronized(backend) { session.replies.size == 2 } && !shown("部署到哪个环境？") }
        // The destructuring relies on replies keeping the order they were sent in: the permission
        // first, then the form.
        val (permission, form) = synchronized(backend) { session.replies.map { it.getJSONObject("body") } }
        assertEquals("once", permission.getString("decision"))
        assertEquals("预发", form.getJSONObject("answer").getString("env"))
        // Once both are answered, every pending list is empty.
        assertTrue(synchronized(backend) { session.pending.values.all { it.isEmpty() } })
    }

    @Test
    fun theDiagnosticsToolReadsTheNativeMcpStatus() {
        chat(StubSession("ses_diag", 1, "/home/chat", null))
        // Several nodes can scroll; the sheet's list is the one with a child showing 提问导航, and it
        // is scrolled by item key so 会话信息 is composed before it is clicked.
        compose.onNodeWithContentDescription("会话工具").performClick()
        // The tools sheet is a lazy list taller than the screen.
        compose.onAllNodes(hasScrollToNodeAction()).filterToOne(hasAnyChild(hasText("提问导航"))).performScrollToKey("会话信息")
        compose.onNodeWithText("会话信息").performClick()
        compose.onNodeWithText("诊断工具").performScrollTo().performClick()
        compose.onNodeWithText("读取原生 MCP 状态").performScrollTo().performClick()
        waitFor("the MCP status") { shown("当前目录未配置原生 MCP 服务") }
        // The status text must contain the session directory /home/chat followed by the separator.
        assertTrue(shown("/home/chat · "))
    }
}
