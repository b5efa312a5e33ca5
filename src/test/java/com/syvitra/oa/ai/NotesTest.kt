/*
 * Tests NotesViewModel and NotesScreen against a local Backend that each test signs in to first.
 * The server's stored notes are read back through serverNotes. The cases cover the full create,
 * search, edit and delete path through the UI. They also cover recovery of creates whose answer
 * was lost, using a stored UnconfirmedCreate and its client_request_id, and version conflicts with
 * another writer. Finally they cover a draft restored by a new view model and which blank saves
 * are actually sent.
 */
package com.syvitra.oa.ai

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.stub.Backend
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    /**
     * The empty rule has no activity of its own; each test supplies its screen through
     * launchScreen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    /**
     * Assigned in signIn before every test, because baseUrl is known only once the backend has
     * started.
     */
    private lateinit var settings: Settings

    @Before
    fun signIn() {
        settings = Settings(app)
        settings.baseUrl = backend.start()
        Api(settings).login("notes@example.test", "secret")
    }

    @After
    fun stop() = backend.stop()

    /**
     * Reads under the backend's monitor and re-parses each note into a new JSONObject, so
     * assertions do not share objects with the server thread.
     */
    private fun serverNotes() = synchronized(backend) { backend.notes.values.map { JSONObject(it.toString()) } }


    @Test
    fun aNoteIsCreatedFoundEditedAndDeletedFromTheScreen() {
        val model = NotesViewModel(app)
        launchScreen(app) { NotesScreen(onBack = {}, model = model) }
        // useUnmergedTree finds the label even when its text is merged into a clickable parent.
        compose.onNodeWithText("新建事项", useUnmergedTree = true).performClick()
        // The test relies on the order of editable fields: index 0 is the title and index 1 the
        // body.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("周会纪要")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("三件事")
        compose.onNodeWithText("保存").performClick()
        waitFor("the save") { model.state.value.current != null && !model.state.value.saving }
        assertEquals(listOf("周会纪要"), serverNotes().map { it.getString("title") })

        // Back on the list, the first editable field is the search box.
        compose.onNodeWithText("←").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("周会")
        compose.onNodeWithText("搜").performClick()
        // The condition requires both the keyword and a single result, so it cannot pass on the
        // stale unfiltered list.
        waitFor("the search") { model.state.value.keyword == "周会" && model.state.value.items.size == 1 }
        compose.onNodeWithText("周会纪要").performClick()
        // The body is cleared before input because performTextInput appends to the existing text.
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("四件事")
        compose.onNodeWithText("保存").performClick()
        waitFor("the edit") { serverNotes().singleOrNull()?.getString("body") == "四件事" }
        // The edit raises the note's version from 1 to 2.
        assertEquals(2, serverNotes().single().getInt("version"))

        // The first click opens a confirmation; the click on the last node with the same text
        // confirms it.
        compose.onNodeWithText("删除").performClick()
        compose.onAllNodesWithText("删除").onLast().performClick()
        // The delete must both empty the server and drop the open note.
        waitFor("the delete") { serverNotes().isEmpty() && model.state.value.current == null }
    }

    @Test
    fun aCreateWhoseAnswerWasLostIsTakenFromItsReceiptOrSentOnceMore() {
        val model = NotesViewModel(app)
        val store = NotesDraftStore(app)
        // The create reached the server, but its answer never came back.
        store.saveUnconfirmed(settings.baseUrl, settings.userId, settings.lastEmail,
            NotesDraftStore.UnconfirmedCreate("lost", "answer", System.currentTimeMillis(), "req-1"))
        // Sends the same create with client_request_id "req-1", so the server holds a receipt for
        // it while the app never saw the answer.
        Api(settings).call("POST", "/notes", JSONObject().put("title", "lost").put("body", "answer").put("client_request_id", "req-1"))
        model.startNewNote()
        model.onDraftChanged("lost", "answer")
        // Reconciling finds the receipt for "req-1" and binds the open draft to that note: current
        // takes the server's id, dirty clears and the unconfirmed record is dropped.
        model.reconcileUnconfirmedCreate()
        waitFor("the receipt") { model.state.value.current != null }
        assertEquals(serverNotes().single().getInt("id"), model.state.value.current!!.id)
        assertFalse(model.state.value.dirty)
        assertFalse(model.hasUnconfirmedCreate())

        // No receipt: the lookup offers a retry, and the retry creates the note once.
        store.saveUnconfirmed(settings.baseUrl, settings.userId, settings.lastEmail,
            NotesDraftStore.UnconfirmedCreate("never", "sent", System.currentTimeMillis(), "req-2"))
        // "req-2" never reached the server, so the lookup finds no receipt; a retry becomes
        // possible and the server still holds one note.
        model.reconcileUnconfirmedCreate()
        waitFor("the missing receipt") { model.canRetryCreate() }
        assertEquals(1, serverNotes().size)
        // The retry sends the stored create once, leaving the notes "lost" then "never".
        model.retrySaveWithReceipt()
        waitFor("the retry") { !model.hasUnconfirmedCreate() && !model.state.value.saving }
        assertEquals(listOf("lost", "never"), serverNotes().map { it.getString("title") })
    }

    @Test
    fun aCreateAnsweredWithAnErrorIsNotSentTwiceNorBoundToAnotherDraft() {
        // The first create reaches the server, but the gateway answers it with an error.
        var answerLost = true
        // Wraps the backend's own dispatcher. The first POST to a path ending in /notes is still
        // processed, so the note is stored, but its answer is replaced by a 502. answerLost then
        // flips, and every later request gets the real answer.
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = backend.dispatch(request).let {
                if (answerLost && request.method == "POST" && request.requestUrl!!.encodedPath.endsWith("/notes")) {
                    answerLost = false
                    MockResponse().setResponseCode(502)
                } else it
            }
        }
        val model = NotesViewModel(app)
        model.startNewNote()
        model.onDraftChanged("周报", "一稿")
        model.saveSelected()
        // The 502 surfaces as an error and ends the save.
        waitFor("the unanswered create") { model.state.value.error.isNotBlank() && !model.state.value.saving }
        // Saving again must not store a second copy; the server is checked afterwards to hold
        // exactly one note with this title.
        model.saveSelected()
        waitFor("the second save") { model.state.value.current != null && !model.state.value.saving }
        assertEquals(listOf("周报"), serverNotes().map { it.getString("title") })

        // A create confirmed by its receipt while another new draft is written leaves that draft unbound.
        NotesDraftStore(app).saveUnconfirmed(settings.baseUrl, settings.userId, settings.lastEmail,
            NotesDraftStore.UnconfirmedCreate("早先", "一条", System.currentTimeMillis(), "req-3"))
        // The server now holds a receipt for "req-3" while a different new draft is being written.
        Api(settings).call("POST", "/notes", JSONObject().put("title", "早先").put("body", "一条").put("client_request_id", "req-3"))
        model.startNewNote()
        model.onDraftChanged("另一条", "草稿")
        // The unconfirmed record is cleared, but current stays null and the draft title is
        // unchanged, so the receipt's note is not bound to this draft.
        model.reconcileUnconfirmedCreate()
        waitFor("the receipt") { !model.hasUnconfirmedCreate() }
        assertEquals(null, model.state.value.current)
        assertEquals("另一条", model.state.value.draftTitle)
    }

    @Test
    fun aNewerServerVersionIsShownAndNotOverwritten() {
        // A note created directly through Api starts at version 1.
        val id = Api(settings).call("POST", "/notes", JSONObject().put("title", "plan").put("body", "v1")).getInt("id")
        val model = NotesViewModel(app)
        waitFor("the list") { model.state.value.items.isNotEmpty() && !model.state.value.loading }
        // Someone else saves first; this device still edits the copy it listed.
        Api(settings).call("PATCH", "/notes/$id", JSONObject().put("title", "theirs").put("version", 1))
        // Selects the copy listed before the other save, which still carries version 1.
        model.selectNote(model.state.value.items.single())
        model.onDraftChanged("mine", "v1")
        // The save carries a stale version and is refused: conflict is set, serverNote holds the
        // other title, the draft keeps its own, and the server is not overwritten.
        model.saveSelected()
        waitFor("the conflict") { model.state.value.conflict }
        assertEquals("theirs", model.state.value.serverNote!!.title)
        assertEquals("mine", model.state.value.draftTitle)
        assertEquals("theirs", serverNotes().single().getString("title"))

        // Discarding replaces the draft with the server copy, which clears both conflict and
        // dirty.
        model.discardDraft()
        waitFor("the server copy") { !model.state.value.conflict }
        assertEquals("theirs", model.state.value.draftTitle)
        assertFalse(model.state.value.dirty)
    }

    @Test
    fun anUnsavedDraftIsKeptAcrossARestart() {
        val first = NotesViewModel(app)
        first.startNewNote()
        first.onDraftChanged("half", "written")
        // The draft is written out, so a new NotesViewModel over the same Application restores it
        // with dirty and creatingNew set.
        first.persistLocalDraft()
        val restarted = NotesViewModel(app).state.value
        assertEquals("half" to "written", restarted.draftTitle to restarted.draftBody)
        assertTrue(restarted.dirty && restarted.creatingNew)
    }

    @Test
    fun aBlankNewNoteIsNotSentButAnExistingNoteMayBeEmptied() {
        val model = NotesViewModel(app)
        model.startNewNote()
        // A title of only a space and an empty body count as blank, so the save returns at once
        // without sending, even with the pin changed.
        model.onDraftChanged(" ", "")
        model.onPinChanged(true)
        model.saveSelected()
        assertFalse(model.state.value.saving)
        assertTrue(serverNotes().isEmpty())

        // With real text, the same new draft is created normally.
        model.onDraftChanged("short", "lived")
        model.saveSelected()
        waitFor("the create") { model.state.value.current != null && !model.state.value.saving }
        // Emptying a note that already exists is still sent: its version becomes 2 and its stored
        // title is empty.
        model.onDraftChanged("", "")
        model.saveSelected()
        waitFor("the update") { serverNotes().single().getInt("version") == 2 }
        assertEquals("", serverNotes().single().getString("title"))
    }
}
