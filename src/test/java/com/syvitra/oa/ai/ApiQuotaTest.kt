/*
 * Drives ApiQuotaViewModel against the local Backend through a real HTTP client, sometimes with
 * ApiQuotaScreen on screen and sometimes with the model alone. Each test adopts a unified account,
 * builds the model through model(), which also activates it, and waits for a condition before it
 * asserts. The tests share two pieces of state with the interceptor on http. lost makes the next
 * answer for a path fail after the server has already acted on the request. activations counts the
 * switch requests that were sent, so a test can check how many went out.
 */
package com.syvitra.oa.ai

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.ai.projects.ApiQuotaClient
import com.syvitra.oa.ai.projects.ApiQuotaScreen
import com.syvitra.oa.ai.projects.ApiQuotaStore
import com.syvitra.oa.ai.projects.ApiQuotaViewModel
import com.syvitra.oa.ai.projects.ProjectTransport
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.User
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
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
class ApiQuotaTest {
    /**
     * The empty rule starts no activity; launchScreen supplies the screens, and their scenarios
     * are kept in scenarios so stop() can close them.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    private val models = ViewModelStore()
    private val scenarios = mutableListOf<ActivityScenario<*>>()
    /** Paths whose next answer is lost after the stand-in has handled the request. */
    private val lost = mutableSetOf<String>()
    /**
     * The count rises before the request goes out, so a request whose answer is lost still counts;
     * the switch tests expect it to stay at 1.
     */
    private val activations = AtomicInteger()
    /**
     * The client is built from the shared transport client with one added interceptor, and model()
     * hands it to ApiQuotaClient.
     */
    private val http = ProjectTransport.client.newBuilder().addInterceptor { chain ->
        val path = chain.request().url.encodedPath
        if (path == "/admin/api/provider-management/requests") activations.incrementAndGet()
        val response = chain.proceed(chain.request())
        // remove() makes each lost entry fire only once. The server has already applied the
        // request, the response is closed, and the caller gets an IOException as if the reply had
        // dropped on the way back.
        if (synchronized(lost) { lost.remove(path) }) { response.close(); throw IOException("answer lost") }
        response
    }.build()

    @Before
    fun start() { System.setProperty("oa.sites", backend.start()) }

    @After
    fun stop() {
        System.clearProperty("oa.sites")
        scenarios.forEach { it.close() }
        models.clear()
        backend.stop()
    }


    private fun unified(email: String) = adoptUnifiedAccount(app, backend, email)

    /** The model as MainActivity makes it active for the API project. */
    private fun model(): ApiQuotaViewModel {
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ApiQuotaViewModel(app, ApiQuotaClient(http)) as T
        }
        // Within one test the same ViewModelStore returns the same instance on later calls;
        // setActive gets the unified uid as a string, or null when no unified identity is stored.
        return ViewModelProvider(models, factory)[ApiQuotaViewModel::class.java].also { it.setActive(true, Settings(app).unifiedIdentity()?.uid?.toString()) }
    }

    /** The screen joined to the model as ApiQuotaContent joins them. */
    private fun show(vm: ApiQuotaViewModel) {
        // The screen gets vm.state.value as its state, and its refresh callback forces a fresh
        // read through refresh(true).
        launchScreen(app) { ApiQuotaScreen(vm.state.value, {}, { vm.refresh(true) }, {}, vm::switchAccount) }.also(scenarios::add)
    }

    /**
     * single() throws unless exactly one account in the pool is active, so each use also checks
     * that the pool ends up with one active account.
     */
    private fun active(vm: ApiQuotaViewModel, pool: String) = vm.state.value.pools.first { it.id == pool }.accounts.single { it.active }.id

    /**
     * Waits until revision is above zero and no load is running.
     */
    private fun connected(vm: ApiQuotaViewModel) = waitFor("the quota") { vm.state.value.revision > 0 && !vm.state.value.loading }

    @Test
    fun anAdministratorConnectsSeesBothPoolsAndRefreshes() {
        unified("admin@example.test")
        val vm = model()
        show(vm)
        connected(vm)
        compose.onNodeWithText("OpenAI").assertExists()
        assertEquals(listOf("openai", "opencode-go"), vm.state.value.pools.map { it.id })
        assertEquals("openai-primary", active(vm, "openai"))
        // The first read after connecting is served cached; pressing 刷新 must replace it with an
        // uncached read.
        assertTrue(vm.state.value.snapshot!!.cached)
        compose.onNodeWithText("刷新").performClick()
        waitFor("the fresh read") { vm.state.value.snapshot?.cached == false && !vm.state.value.loading }
    }

    @Test
    fun switchingAnAccountShowsItActiveAfterTheReadBack() {
        unified("admin@example.test")
        val vm = model()
        show(vm)
        connected(vm)
        // The row's 切换 is found inside the tagged account row and scrolled into view first; the
        // dialog's button with the same text is told apart by its dialog ancestor.
        compose.onNode(hasText("切换") and hasAnyAncestor(hasTestTag("quota-account-openai-backup"))).performScrollTo().performClick()
        compose.onNodeWithText("切换当前账号").assertExists()
        compose.onNode(hasText("切换") and hasAnyAncestor(isDialog())).performClick()
        waitFor("the switch") { !vm.state.value.switching && vm.state.value.pendingSwitches.isEmpty() }
        assertEquals("openai-backup", active(vm, "openai"))
        assertEquals("go-primary", active(vm, "opencode-go"))
        // Exactly one activation request went out, and the other pool's active account did not
        // change.
        assertEquals(1, activations.get())
    }

    @Test
    fun aNonAdministratorIsRefused() {
        // No screen is shown; the refusal reaches the model as its error text, and the model stays
        // disconnected.
        unified("ann@example.test")
        val vm = model()
        waitFor("the refusal") { vm.state.value.error.isNotBlank() }
        assertEquals("账号额度仅管理员可查看", vm.state.value.error)
        assertFalse(vm.state.value.connected)
    }

    @Test
    fun anActivationWhoseAnswerIsLostIsCheckedAgainRatherThanRepeated() {
        unified("admin@example.test")
        val vm = model()
        connected(vm)
        val target = vm.state.value.pools.first { it.id == "openai" }.accounts.first { !it.active }
        // The activation answer and the quota read that follows it are each lost once, so the
        // model cannot confirm the switch and keeps it pending under the pool id.
        synchronized(lost) { lost += listOf("/admin/api/provider-management/requests", "/admin/api/quota") }
        vm.switchAccount(target)
        waitFor("the lost answer") { !vm.state.value.switching }
        assertEquals(setOf("openai"), vm.state.value.pendingSwitches.keys)
        // The second switch is refused at once, since its status is asserted without waiting, and
        // no new activation is sent.
        vm.switchAccount(target)
        assertEquals("原切换结果尚待核对，请刷新，不会重复提交。", vm.state.value.switchStatus)
        // Only a fresh read settles the pending switch; activations staying at 1 shows the switch
        // was checked rather than sent again.
        vm.refresh(true)
        waitFor("the check") { vm.state.value.pendingSwitches.isEmpty() }
        assertEquals("openai-backup", active(vm, "openai"))
        assertEquals(1, activations.get())
    }

    @Test
    fun anExpiredApiSessionReconnectsOnceThenAsksToLogIn() {
        unified("admin@example.test")
        val vm = model()
        connected(vm)
        val first = ApiQuotaStore(app).snapshot()!!.member
        // Dropping only the API site's logins leaves the unified login in place, so the refresh
        // reconnects and the stored snapshot gets a different member.
        synchronized(backend) { backend.logins.values.removeAll { it.site == "api.project.example" } }
        vm.refresh(true)
        waitFor("the reconnect") {
            ApiQuotaStore(app).snapshot()?.member.let { it != null && it != first } && vm.state.value.revision > 0 && !vm.state.value.loading
        }
        // With every login gone the reconnect cannot succeed, so the model asks for a login and
        // sets this error.
        synchronized(backend) { backend.logins.clear() }
        vm.refresh(true)
        waitFor("the login prompt") { vm.state.value.needsLogin }
        assertEquals("统一登录需要重新核验", vm.state.value.error)
    }
}
