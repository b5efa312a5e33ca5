/*
 * Drives SkillsPanel for instance 1 through the Compose test rule against an in-process Backend.
 * Each test seeds the backend's skills and skill references, launches the panel with launchScreen,
 * and checks what it lists, what it stores on the backend and the text it passes to its insert
 * callback. The @Before step points Settings at the started backend and logs in, so the panel's
 * calls run as that user. The @After step closes the activity and stops the backend. online is
 * Compose state, so writing it while the panel is shown recomposes the panel, and the panel then
 * reads the skills again.
 */
package com.syvitra.oa.ai

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.obj
import com.syvitra.oa.stub.objects
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The skills panel (as ChatScreen opens it) against the stand-in backend and its engine tunnel. */
@RunWith(RobolectricTestRunner::class)
class SkillsTest {
    /**
     * An empty rule, because the activity is launched by launchScreen and not by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    private var activity: ActivityScenario<ComponentActivity>? = null
    /**
     * Every string the panel passes to its insert callback, in order.
     */
    private val inserted = mutableListOf<String>()
    private val online = mutableStateOf(true)

    @Before
    fun signIn() {
        Settings(app).baseUrl = backend.start()
        Api(Settings(app)).login("skills@example.test", "secret")
    }

    @After
    fun stop() {
        activity?.close()
        backend.stop()
    }

    /**
     * Wraps compose.waitUntil so that a timeout fails with an AssertionError naming what was
     * awaited and keeping the cause.
     */
    private fun waitFor(what: String, check: () -> Boolean) =
        runCatching { compose.waitUntil(10_000, check) }.getOrElse { throw AssertionError("timed out waiting for $what", it) }

    /**
     * Turns a missing node into false instead of a failure, so it can be polled inside waitFor.
     */
    private fun shows(text: String) = runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess

    /** The skills the instance's engine has found, before the app asks. */
    private fun engineSkills(vararg skills: Pair<String, String>) = synchronized(backend) {
        // Entries go under key 1, the instance id given to SkillsPanel, and each description is
        // the name plus a fixed suffix.
        backend.skills[1] = JSONArray(skills.map { (id, name) -> obj("id" to id, "name" to name, "description" to "$name 说明") })
    }

    private fun serverRefs() = synchronized(backend) {
        // References are keyed by user id and instance; single() throws unless the backend holds
        // exactly one user.
        backend.skillRefs["${backend.users.single().id}:1"].objects().map { it.getString("name") to it.getString("path") }
    }

    private fun panel() {
        // SkillsPanel reads online.value inside the content lambda, so later writes to online
        // reach the shown panel.
        activity = launchScreen(app) { SkillsPanel(1, online.value, false) { text -> inserted += text } }
    }

    @Test
    fun instanceSkillsAreListedSearchedAndInserted() {
        engineSkills("pdf-tools" to "PDF 工具", "web" to "网页检索")
        panel()
        waitFor("the skills") { shows("AI 技能 2") }
        compose.onNode(hasSetTextAction() and hasText("搜索技能 / 文件夹")).performTextInput(" PDF ")
        // The padding around the query is ignored: one of the two skills matches, and the count
        // shows 1/2.
        compose.onNodeWithText("AI 技能 1/2").assertExists()
        compose.onNodeWithText("网页检索").assertDoesNotExist()
        compose.onNodeWithText("PDF 工具").performClick()
        // Tapping a skill inserts its display name after a fixed prefix, ending in a newline.
        assertEquals(listOf("使用技能 PDF 工具\n"), inserted)
    }

    @Test
    fun aSkillReferenceIsAddedInsertedAndRemoved() {
        panel()
        // No engine skills were seeded, so the panel shows its empty-list text.
        waitFor("the empty list") { shows("实例暂无已发现技能") }
        compose.onNodeWithText("添加").performClick()
        // Whitespace alone counts as empty: nothing is sent.
        compose.onNode(hasSetTextAction() and hasText("技能名称")).performTextInput("  ")
        compose.onNodeWithText("保存").performClick()
        compose.onNodeWithText("技能名称与文件夹路径都必须填写").assertExists()
        // The refused save never reached the backend, which stores no reference.
        assertEquals(emptyList<Any>(), serverRefs())

        compose.onNode(hasSetTextAction() and hasText("技能名称")).performTextInput("周报")
        compose.onNode(hasSetTextAction() and hasText("文件夹路径")).performTextInput("/home/skills/weekly")
        compose.onNodeWithText("保存").performClick()
        waitFor("the reference") { shows("/home/skills/weekly") }
        // Save stores one name and path pair for this user and instance 1.
        assertEquals(listOf("周报" to "/home/skills/weekly"), serverRefs())
        compose.onNodeWithText("/home/skills/weekly").performClick()
        // A reference inserts the same text as a discovered skill, built from its name.
        assertEquals(listOf("使用技能 周报\n"), inserted)

        compose.onNodeWithText("移除").performClick()
        // Removal is checked on both sides: the backend's list is empty and the path has left the
        // screen.
        waitFor("the removal") { serverRefs().isEmpty() && !shows("/home/skills/weekly") }
    }

    @Test
    fun offlineOnlyReferencesAreReadAndABadSkillListFailsTheLoad() {
        engineSkills("pdf-tools" to "PDF 工具")
        // Seeds a reference directly on the backend, as if it had been saved earlier.
        synchronized(backend) { backend.skillRefs["${backend.users.single().id}:1"] = JSONArray().put(obj("name" to "周报", "path" to "/srv/weekly")) }
        // Set before launch, so the panel is offline from its first composition.
        online.value = false
        panel()
        waitFor("the references") { shows("/srv/weekly") }
        compose.onNodeWithText("实例离线，连接后可读取技能。").assertExists()
        // Offline, references still load, but no skills are read, so the count is 0.
        compose.onNodeWithText("AI 技能 0").assertExists()

        // Back online, one skill without a name fails the whole read.
        engineSkills("pdf-tools" to "PDF 工具", "broken" to "")
        online.value = true
        waitFor("the error") { shows("实例返回的技能列表格式无效") }
        // The whole list is refused, so even the valid skill is not shown.
        compose.onNodeWithText("PDF 工具").assertDoesNotExist()
    }
}
