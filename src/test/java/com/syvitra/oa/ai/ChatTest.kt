/*
 * Exercises AppViewModel and ChatScreen against a Backend that is started fresh for each test,
 * with Settings pointed at it and an Api login done before any view model exists. Tests seed
 * sessions straight into backend.sessions and build a view model that selects the seeded session
 * and waits for its history. They then act through the view model or the Compose screen and check
 * both the view model state and what the Backend recorded in backend.commands. Backend fields are
 * touched only inside synchronized(backend), because its server answers on other threads. The
 * launched screen is kept in screen so that stop can close it before the Backend goes down.
 */
package com.syvitra.oa.ai

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.Session as StubSession
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat's history, sending and queue through AppViewModel against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * An empty rule: each test launches its own activity through launchScreen, and the rule only
     * finds and drives the nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    private lateinit var settings: Settings
    private var screen: ActivityScenario<ComponentActivity>? = null

    @Before
    fun signIn() {
        settings = Settings(app)
        // The Backend's base URL goes into Settings before login, so every Api and AppViewModel
        // built later in the test talks to this Backend.
        settings.baseUrl = backend.start()
        Api(settings).login("chat@example.test", "secret")
    }

    @After
    fun stop() {
        // The chat left on screen would keep Compose busy in the next test.
        screen?.close()
        backend.stop()
    }


    /**
     * Seeds a session with turns question and answer pairs. Turn t gets timestamps 1000 + 2t and
     * 1001 + 2t, so 40 turns make 80 messages that end with the answer to turn 39 at 1079, and the
     * history order follows the turn order.
     */
    private fun serverSession(turns: Int = 0): StubSession = synchronized(backend) {
        StubSession("ses_chat", 1, "/home/chat", null).also { session ->
            repeat(turns) { turn ->
                session.say("user", "问题 $turn", 1_000L + turn * 2)
                session.say("assistant", "回答 $turn", 1_001L + turn * 2)
            }
            backend.sessions[session.id] = session
        }
    }

    /**
     * Builds a fresh view model on the seeded session. It waits for the session list to hold the
     * id, selects it, then waits until a sync has stamped lastSyncedAt and no messages are
     * loading.
     */
    private fun opened(session: StubSession): AppViewModel = AppViewModel(app).also { vm ->
        waitFor("the sessions") { vm.state.value.sessions.any { it.id == session.id } }
        vm.selectSession(vm.state.value.sessions.first { it.id == session.id })
        waitFor("the history") { vm.state.value.lastSyncedAt > 0 && !vm.state.value.loadingMessages }
    }

    /** On screen, as MainActivity has it: the app polls while the reply is written. */
    private fun AppViewModel.shown() { setExternalUpdateCoordinator(true); setForeground(true) }

    /**
     * Sends through the draft, as the composer does; it waits only until sending clears, not for
     * any reply.
     */
    private fun AppViewModel.sent(text: String, mode: String = "immediate") {
        setDraft(text)
        send(mode)
        waitFor("the send") { !state.value.sending }
    }

    /** The chat of [vm] on screen; with [queue], its 待发队列 sheet open. */
    private fun onScreen(vm: AppViewModel, queue: Boolean = false) {
        screen = launchScreen(app) {
            val state by vm.state
            ChatScreen(state, vm, InteractionViewModel(app), back = {}, onOpenFile = {})
        }
        // The queue sheet is reached through the session tools menu, so it can open only once the
        // screen is up.
        if (!queue) return
        compose.onNodeWithContentDescription("会话工具").performClick()
        compose.onNodeWithText("待发队列").performClick()
    }

    @Test
    fun historyIsShownAndAnOlderPageLoaded() {
        val vm = opened(serverSession(turns = 40))
        val first = vm.state.value.messages
        assertEquals("回答 39", first.last().text)
        // The server holds 80 messages, so a first page smaller than 80 with historyComplete false
        // means an older page remains.
        assertTrue(first.size < 80 && !vm.state.value.historyComplete)

        vm.loadOlder()
        waitFor("the older page") { vm.state.value.messages.size > first.size && !vm.state.value.loadingOlder }
        // The older page goes in front, so the newest message is still last.
        assertEquals(first.last().id, vm.state.value.messages.last().id)
    }

    @Test
    fun theChatScreenSendsAMessageAndShowsTheReply() {
        val vm = opened(serverSession()).apply { shown() }
        onScreen(vm)
        compose.onNodeWithText("输入消息...").performClick()
        compose.onNodeWithTag("conversation-input").performTextInput("你好")
        compose.onNodeWithText("发送").performClick()
        // The Backend's reply counts the characters it received, so the two-character greeting
        // yields a reply naming 2.
        waitFor("the reply") { vm.state.value.messages.any { it.role == "assistant" && it.text.contains("收到（2 字）：你好") } }
        compose.onNodeWithText("收到（2 字）：你好", substring = true).assertExists()
        // Once the reply is written the composer is idle again.
        waitFor("the finished run") { vm.state.value.commands.isNotEmpty() && vm.state.value.commands.none { it.running } }
        compose.onNodeWithText("停止").assertDoesNotExist()
        compose.onNodeWithText("AI 正在执行").assertDoesNotExist()
        assertEquals("", vm.state.value.draft)
        // Exactly one command reached the Backend, and it carries the typed text.
        assertEquals(listOf("你好"), synchronized(backend) { backend.commands.values.map { it.text } })

        // A blank message and an attachment over the limit are refused without a request.
        vm.sent("   ")
        // 101 * 1024 * 1024 = 105,906,176 bytes, one MiB past the 100 MiB limit, so the attachment
        // is refused with an error and never listed.
        vm.addAttachment(PendingAttachment("big.bin", "", false, originalSize = 101L * 1024 * 1024))
        assertEquals("单个附件超过 100MiB 上限", vm.state.value.error)
        assertTrue(vm.state.value.attachments.isEmpty())
        // This is still the one command from above: neither the blank send nor the refused
        // attachment made a request.
        assertEquals(1, synchronized(backend) { backend.commands.size })
    }

    @Test
    fun aSendWhoseAnswerWasLostIsVerifiedFromItsReceipt() {
        val session = serverSession()
        // The send goes through Api directly, so the server holds the command while no view model
        // saw its answer.
        val requestId = UUID.randomUUID().toString()
        // The command reached the server, but its answer never came back: only the local snapshot remains.
        Api(settings).sendCommand(1, session.id, "部署", JSONArray(), "immediate", requestId)
        val store = PendingSendStore(File(app.filesDir, "pending-sends"))
        // The receipt is stored under the Settings snapshot key, account 1 and the session, in
        // phase uncertain. It carries the command's own request id as clientRequestId, which is
        // what verification can match against the server.
        store.write(settings.snapshot().key, 1, session.id,
            SendReceipt(requestId, "部署", emptyList(), System.currentTimeMillis(), emptySet(), phase = "uncertain", clientRequestId = requestId))

        val vm = opened(session)
        vm.verifyUncertainSends()
        // Verified means both the view model's receipts and the stored entries for this session
        // are empty.
        waitFor("the verified receipt") { vm.state.value.sendReceipts.isEmpty() && store.read(settings.snapshot().key, 1, session.id).isEmpty() }
        // Verifying never sends the command again.
        assertEquals(1, synchronized(backend) { backend.commands.size })
    }

    @Test
    fun queuedCommandsAreMovedAndWithdrawnAndARunIsStopped() {
        val session = serverSession()
        val vm = opened(session)
        vm.sent("第一条", "queue-paused")
        vm.sent("第二条", "queue-paused")
        // In queue-paused mode both commands wait paused in the queue; queueBusy clearing means no
        // queue request is still in flight.
        waitFor("the paused queue") { vm.state.value.commands.count { it.queued && it.paused } == 2 && !vm.state.value.queueBusy }
        // Ordered by position, the first command sent comes first.
        val (first, second) = vm.state.value.commands.sortedBy { it.position }

        vm.moveQueuedCommand(second, up = true)
        waitFor("the new order") { vm.state.value.commands.minByOrNull { it.position }?.id == second.id && !vm.state.value.queueBusy }

        // 删除 in the queue sheet withdraws it once confirmed.
        onScreen(vm, queue = true)
        // The sheet shows a delete button per queued command, so the test taps the one at the
        // index that first has among the queued commands in state order. Scrolling brings it into
        // view first.
        compose.onAllNodesWithText("删除")[vm.state.value.commands.filter { it.queued }.indexOfFirst { it.id == first.id }].performScrollTo().performClick()
        compose.onNodeWithText("撤回").performClick()
        waitFor("the withdrawal") { synchronized(backend) { backend.commands.getValue(first.id).status } == "cancelled" }

        // A long reply is still being written when it is stopped; the app on screen counts its session as running.
        vm.sent("请逐条列出部署步骤，并说明每一步的原因。".repeat(20))
        // The app is shown only after the send, and from then on it polls for the running command
        // and the session's activity.
        vm.shown()
        waitFor("the running session") { vm.state.value.commands.any { it.running } && vm.state.value.instance?.activeSessionIds == listOf(session.id) }
        // Exactly one session is active, the one seeded here.
        assertEquals(1, vm.state.value.instance?.activeSessionCount)
        vm.interrupt()
        // The queue is paused first and the stop is then confirmed once nothing runs.
        waitFor("the stop") { !vm.state.value.interrupting && "已确认当前会话停止" in vm.state.value.notice }
        // Stopping leaves the session's queue paused on the Backend, and the last command, the
        // long reply, ends with outcome cancelled.
        assertTrue(synchronized(backend) { session.queuePaused })
        assertEquals("cancelled", synchronized(backend) { backend.commands.values.last().outcome })
    }

    @Test
    fun aQueuedCommandEditedInTheQueueSheetRunsWithItsNewText() {
        val vm = opened(serverSession())
        vm.sent("初稿", "queue-paused")
        waitFor("the queued command") { vm.state.value.commands.any { it.queued } }
        onScreen(vm, queue = true)
        compose.onNodeWithText("编辑").performClick()
        waitFor("the editor") { compose.onAllNodesWithText("保存").fetchSemanticsNodes().isNotEmpty() }
        // The editor's text field is the one holding the queued text.
        compose.onNode(hasSetTextAction() and hasText("初稿")).performTextReplacement("定稿")
        compose.onNodeWithText("保存").performClick()
        // The edit changes the single command on the Backend in place instead of adding another.
        waitFor("the saved edit") { synchronized(backend) { backend.commands.values.single().text } == "定稿" && !vm.state.value.queueBusy }
        compose.onNodeWithText("立即运行").performClick()
        // Running it now executes the stored command with its edited text, and the Backend marks
        // it done.
        waitFor("the run") { synchronized(backend) { backend.commands.values.single().let { it.status == "done" && it.text == "定稿" } } }
    }
}
