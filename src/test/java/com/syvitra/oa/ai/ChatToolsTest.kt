/*
 * Checks three chat tools against a Backend that is started and signed in for each test.
 * SessionModelSwitcher changes a session's model; AppViewModel lists, downloads, cancels, deletes
 * and backfills artifacts; ServerLibrarySheet binds Host servers to a session. Each test seeds its
 * session into backend.sessions under the backend lock and acts through the app's types. It then
 * reads the Backend's own records, again under the lock, to see what the server was asked to do.
 * The artifact test also swaps the server's dispatcher to hold or fail backfill requests, while
 * every other request still goes to backend.dispatch.
 */
package com.syvitra.oa.ai

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.stub.Artifact as StubArtifact
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.Session as StubSession
import java.io.File
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat's tools against the stand-in backend: a session's model, its artifacts and Host servers. */
@RunWith(RobolectricTestRunner::class)
class ChatToolsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    private lateinit var settings: Settings

    @Before
    fun signIn() {
        settings = Settings(app)
        settings.baseUrl = backend.start()
        Api(settings).login("chat@example.test", "secret")
    }

    @After
    fun stop() = backend.stop()


    /**
     * One session is seeded under the lock, because the server threads read backend.sessions.
     */
    private fun serverSession(): StubSession = synchronized(backend) {
        StubSession("ses_tools", 1, "/home/chat", null).also { backend.sessions[it.id] = it }
    }

    @Test
    fun aSessionsModelIsSwitchedOnlyToALoadedModel() {
        val session = serverSession()
        val switcher = SessionModelSwitcher(app)
        switcher.open(1, session.id)
        waitFor("the models") { !switcher.state.value.loading && switcher.state.value.models.isNotEmpty() }
        // The models are loaded, but the new session has none chosen.
        assertNull(switcher.state.value.current)

        var applied: ModelChoice? = null
        // A model the list does not hold is refused before any request.
        switcher.switchTo(ModelChoice("stand-in", "absent")) { _, _, model -> applied = model }
        // A choice absent from the loaded list starts no save.
        assertFalse(switcher.state.value.saving)

        val echo = ModelChoice("stand-in", "echo", "high")
        // Echo is in the list, so the switch goes to the server. The callback, the switcher's
        // state and the Backend's session record all end with the same choice, all three fields
        // included.
        switcher.switchTo(echo) { _, _, model -> applied = model }
        waitFor("the switch") { applied != null }
        assertEquals(echo, applied)
        assertEquals(echo, switcher.state.value.current)
        assertEquals(echo, synchronized(backend) { session.model?.let(ModelChoice::from) })
    }

    @Test
    fun anArtifactIsListedDownloadedAndDeleted() {
        val session = serverSession()
        val bytes = "周报正文".toByteArray()
        // The artifact is added straight to the Backend under its next id, so the view model
        // learns of it only by listing.
        val id = synchronized(backend) {
            backend.nextId().also { backend.artifacts[it] = StubArtifact(it, session.id, "report.txt", "/home/chat/report.txt", bytes) }
        }
        val vm = AppViewModel(app)
        waitFor("the sessions") { vm.state.value.sessions.any { it.id == session.id } }
        vm.selectSession(vm.state.value.sessions.first { it.id == session.id })
        waitFor("the artifacts") { vm.state.value.artifacts.isNotEmpty() }

        var file: File? = null
        // A cancel that comes before the request has started still stops it.
        vm.downloadArtifact(vm.state.value.artifacts.single()) { file = it }
        vm.cancelArtifactDownload()
        waitFor("the cancel") { vm.artifactDownloadId.value == null }
        assertNull(file)
        assertEquals("下载已取消", vm.state.value.notice)

        vm.downloadArtifact(vm.state.value.artifacts.single()) { file = it }
        // Done means the file arrived and no download is tracked any more.
        waitFor("the download") { file != null && vm.artifactDownloadId.value == null }
        assertArrayEquals(bytes, file!!.readBytes())

        vm.deleteArtifacts(listOf(id), "测试删除")
        waitFor("the delete") { vm.state.value.artifacts.isEmpty() }
        // The delete reached the server, not only the view model's list.
        assertTrue(synchronized(backend) { backend.artifacts.isEmpty() })

        // A backfill outlived by its session still ends; one whose request fails shows why.
        val other = synchronized(backend) { StubSession("ses_other", 1, "/home/chat", null).also { backend.sessions[it.id] = it } }
        val held = CountDownLatch(1)
        var failing = false
        // From here, backfill requests, recognised by their body, wait on held until the test
        // releases them, and they answer 502 once failing is set. All other requests go to
        // backend.dispatch. The body is cloned so that reading it still leaves it for the Backend.
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.body.clone().readUtf8().contains("archive-backfill")) {
                    held.await()
                    if (failing) return MockResponse().setResponseCode(502)
                }
                return backend.dispatch(request)
            }
        }
        vm.loadSessions()
        waitFor("the other session") { vm.state.value.sessions.any { it.id == other.id } }
        vm.backfillArtifacts()
        // The flag is already up while the server thread is held.
        assertTrue(vm.backfillRunning)
        vm.selectSession(vm.state.value.sessions.first { it.id == other.id })
        // Another session is selected before the held request is answered, and the backfill must
        // still finish.
        held.countDown()
        waitFor("the outlived backfill") { !vm.backfillRunning }
        // The latch is already at zero, so the second view model's backfill is not held and gets
        // the 502.
        failing = true
        val failed = AppViewModel(app)
        waitFor("the sessions") { failed.state.value.sessions.any { it.id == other.id } }
        failed.selectSession(failed.state.value.sessions.first { it.id == other.id })
        failed.backfillArtifacts()
        waitFor("the failed backfill") { failed.state.value.error.isNotBlank() && !failed.backfillRunning }
    }

    @Test
    fun aHostServerIsBoundAndUnboundFromTheLibrary() {
        val session = serverSession()
        val inserted = mutableListOf<String>()
        launchScreen(app) { ServerLibrarySheet(1, session.id) { text -> inserted += text } }
        // The Backend keys bindings by account and session, joined with a colon.
        fun bound() = synchronized(backend) { backend.bindings["1:${session.id}"].orEmpty().toSet() }
        // assertExists throws until the list has loaded, so it is polled through runCatching.
        waitFor("the servers") { runCatching { compose.onNodeWithText("web-1").assertExists() }.isSuccess }
        compose.onNodeWithText("web-1").performClick()
        waitFor("the binding") { bound() == setOf(1) && inserted.isNotEmpty() }
        // Binding hands the callback one text that names the server's host.
        assertTrue(inserted.single().contains("web-1.internal.example"))

        compose.onNodeWithText("web-1").performClick()
        waitFor("the unbinding") { bound().isEmpty() }
        // The second tap unbinds without inserting anything more.
        assertEquals(1, inserted.size)
    }
}
