package com.syvitra.oa.ai

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    /**
     * lateinit because the address is known only once start() has run the backend.
     */
    private lateinit var address: String
    private val models = ViewModelStore()
    /**
     * Counter that makes each model key unique within a test.
     */
    private var made = 0
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @Before
    fun start() {
        address = backend.start()
        // Stored in Settings so that models and Api instances created later read the stub's
        // address.
        Settings(app).baseUrl = address
        synchronized(backend) { backend.users += User(backend.nextId(), "ann@example.test", "right") }
    }

    @After
    fun stop() {
        // Some tests set "oa.sites". It is cleared unconditionally so that the next test does not
        // inherit it.
        System.clearProperty("oa.sites")
        scenarios.forEach { it.close() }
        models.clear()
        forgetSharedViewModelFactory()
        backend.stop()
    }


    private fun model(): AppViewModel =
        ViewModelProvider(models, ViewModelProvider.AndroidViewModelFactory(app))["vm${made++}", AppViewModel::class.java]

    /**
     * A login counts only once the instance list has also arrived, not just the logged-in flag.
     */
    private fun loggedIn(vm: AppViewModel) = waitFor("the login") { vm.state.value.loggedIn && vm.state.value.instances.isNotEmpty() }

    private fun show(content: @Composable () -> Unit) = launchScreen(app, content).also(scenarios::add)

    private fun showLogin(vm: AppViewModel) = show {
        // The delegated state makes the screen recompose whenever the model's state changes.
        val s by vm.state
        LoginScreen(s, vm::login, vm::setBaseUrl, {})
    }

    @Test
    fun emailAndPasswordFromTheScreenLogIn() {
        val vm = model()
        showLogin(vm)
        // The email has an uppercase letter and a trailing space. The login below still succeeds,
        // so neither difference stops the match.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Ann@example.test ")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("right")
        compose.onNodeWithText("登录").performClick()
        loggedIn(vm)
        assertEquals("ann", vm.state.value.userName)
        assertTrue(Settings(app).sessionCookie!!.startsWith("ops_session="))
    }

    @Test
    fun theScreenRefusesAnEmptyEmailOrPassword() {
        showLogin(model())
        // The button stays disabled until both the email and the password fields hold text.
        compose.onNodeWithText("登录").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("ann@example.test")
        compose.onNodeWithText("登录").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("right")
        compose.onNodeWithText("登录").assertIsEnabled()
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndStaysLoggedOut() {
        val vm = model()
        vm.login("ann@example.test", "wrong", address)
        waitFor("the refusal") { !vm.state.value.busy && vm.state.value.error.isNotBlank() }
        // The error shown is the server's own message, not a local one.
        assertEquals("邮箱或密码错误", vm.state.value.error)
        assertFalse(vm.state.value.loggedIn)
        assertNull(Settings(app).sessionCookie)
    }

    @Test
    fun aTicketFromTheDeepLinkLogsIn() {
        // The ticket in the link is exchanged by the stub for the user "zhang", as asserted below.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("guangsuanoa://wecom-login?ticket=zhang"), app, MainActivity::class.java)
        lateinit var vm: AppViewModel
        ActivityScenario.launch<MainActivity>(link).also(scenarios::add).onActivity { vm = it.aiModel() }
        // Lets the activity compose and handle the intent before the test waits on the model.
        compose.waitForIdle()
        loggedIn(vm)
        assertEquals("zhang", vm.state.value.userName)
    }

    @Test
    fun aRememberedLoginIsRestoredOnTheNextStart() {
        // Api writes the session cookie into Settings before any model exists, so the new model
        // restores that session.
        Api(Settings(app)).login("ann@example.test", "right")
        val vm = model()
        loggedIn(vm)
        assertEquals("ann", vm.state.value.userName)
    }

    @Test
    fun aRememberedLoginThatExpiredAsksToLogInAgain() {
        Api(Settings(app)).login("ann@example.test", "right")
        // Clearing the stub's logins makes the stored cookie invalid. The new model must then drop
        // it and post the expiry notice.
        synchronized(backend) { backend.logins.clear() }
        val expired = model()
        waitFor("the expiry") { expired.state.value.notice == "登录已失效，请重新登录" }
        assertFalse(expired.state.value.loggedIn)
        assertNull(Settings(app).sessionCookie)
    }

    @Test
    fun logoutFromTheWorkbenchClearsTheSessionHereAndOnTheServerAndAnotherServerCanBeUsed() {
        Api(Settings(app)).login("ann@example.test", "right")
        val vm = model()
        show { AppRoot(vm, {}, onCheckAppUpdate = {}) }
        loggedIn(vm)
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("退出登录").performClick()
        // The local logout takes effect immediately. The server-side logout is asynchronous, so
        // the test waits for it.
        assertFalse(vm.state.value.loggedIn)
        assertNull(Settings(app).sessionCookie)
        waitFor("the server logout") { synchronized(backend) { backend.logins.isEmpty() } }
        // A second stub at another address shows that, after logout, the same screen can switch
        // servers.
        val other = Backend()
        val otherAddress = other.start()
        try {
            compose.onNodeWithText("修改服务地址").performScrollTo().performClick()
            val fields = compose.onAllNodes(hasSetTextAction())
            // The third text field is the service address, shown after "修改服务地址" is opened.
            fields[2].performTextClearance()
            fields[2].performTextInput(otherAddress)
            fields[0].performTextInput("bob@example.test")
            fields[1].performTextInput("other")
            compose.onNodeWithText("登录").performScrollTo().performClick()
            loggedIn(vm)
            assertEquals(otherAddress, Settings(app).baseUrl)
            // Exactly one login on the second server confirms that the new address was actually
            // used.
            assertEquals(1, synchronized(other) { other.logins.size })
        } finally {
            other.stop()
        }
    }

    @Test
    fun theAiSiteLogsInThroughTheIdentityServiceAndKeepsBothSessions() {
        // Points the AI site lookups at the stub.
        System.setProperty("oa.sites", address)
        val vm = model()
        vm.login("ann@example.test", "right", DirectConnections.AI)
        loggedIn(vm)
        val settings = Settings(app)
        // Both sessions are kept: the AI cookie becomes the app session, and an identity is stored
        // for the user id.
        assertTrue(settings.sessionCookie!!.startsWith("__Host-ai_session="))
        assertNotNull(settings.identity(settings.userId))
    }

    @Test
    fun theUnifiedAccountResumesTheAiSession() {
        System.setProperty("oa.sites", address)
        val vm = model()
        val settings = Settings(app)
        val (user, token) = synchronized(backend) { backend.users[0].let { it to backend.signIn(it, "oa.example") } }
        // The identity is built from a session the stub issued for "oa.example", together with
        // that session's CSRF value.
        val identity = DirectAiLogin.Identity(user.id, "ops_session=$token", synchronized(backend) { backend.logins.getValue(token).csrf })
        assertTrue(settings.adoptUnifiedIdentity(settings.snapshot(), identity, user.json()))
        vm.resumeAppIdentity()
        loggedIn(vm)
        assertTrue(settings.sessionCookie!!.startsWith("__Host-ai_session="))
        // Resuming through the unified account leaves no pending independent user id.
        assertEquals(0, settings.pendingIndependentUid)
    }

    @Test
    fun theHostedPagesSessionIsVerifiedAndTakenOver() {
        val vm = model()
        val settings = Settings(app)
        val token = synchronized(backend) { backend.signIn(backend.users[0], "") }
        // The attempt links verify and acceptLogin to the same authentication. Beginning a new one
        // gives verify a fresh attempt.
        val attempt = settings.beginAuthentication()
        val verified = HostedLoginSession.verify(settings, attempt, "ops_session=$token")!!
        assertTrue(settings.acceptLogin(attempt, verified.user, verified.cookie, verified.csrf))
        vm.resumeUnifiedLogin()
        loggedIn(vm)
        // A cookie the stub never issued does not verify and yields null.
        assertNull(HostedLoginSession.verify(settings, settings.beginAuthentication(), "ops_session=stale"))
    }
}
