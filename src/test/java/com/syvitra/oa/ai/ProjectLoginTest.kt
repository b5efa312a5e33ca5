/*
 * Tests per-project single sign-on. ProjectSso.exchange turns a unified identity into a session
 * cookie for a target origin, and each project client's verify checks that the cookie belongs to
 * the expected subject. The "oa.sites" system property points the project code at the local
 * Backend for each test and is cleared afterwards. Other tests check that MainActivity routes
 * project logins to UnifiedLoginActivity until an identity is adopted, and that a cookie for
 * another user is refused. The last test checks which URLs ProjectSso.trusted accepts and how
 * failed exchanges map to error codes.
 */
package com.syvitra.oa.ai

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.ai.projects.ApiProject
import com.syvitra.oa.ai.projects.ApiQuotaClient
import com.syvitra.oa.ai.projects.AppProject
import com.syvitra.oa.ai.projects.HostClient
import com.syvitra.oa.ai.projects.NativeProject
import com.syvitra.oa.ai.projects.NativeProjectClient
import com.syvitra.oa.ai.projects.ProjectLoginActivity
import com.syvitra.oa.ai.projects.ProjectSso
import com.syvitra.oa.ai.projects.ProjectTransport
import com.syvitra.oa.ai.projects.UnifiedLoginActivity
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProjectLoginTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()

    @Before
    fun start() { System.setProperty("oa.sites", backend.start()) }

    @After
    fun stop() { System.clearProperty("oa.sites"); backend.stop() }

    /** A user signed in to the identity service, as the unified login leaves it. */
    private fun identity(email: String): Pair<User, DirectAiLogin.Identity> = synchronized(backend) {
        // Adds a user under the backend lock, with an id from nextId.
        val user = User(backend.nextId(), email, "").also { backend.users += it }
        // The sign-in token names a login record whose csrf value goes into the Identity, together
        // with the user id and the ops_session cookie.
        val token = backend.signIn(user, "oa.example")
        user to DirectAiLogin.Identity(user.id, "ops_session=$token", backend.logins.getValue(token).csrf)
    }

    @Test
    fun eachProjectIsAuthorisedSilentlyForTheUnifiedUser() {
        val (user, id) = identity("admin@example.test")
        val uid = user.id.toString()
        // verify is given the expected subject and must return the user id as a string.
        assertEquals(uid, ApiQuotaClient().verify(ProjectSso.exchange(id, ApiProject.ORIGIN), uid).subject)
        val host = HostClient().verify(ProjectSso.exchange(id, ProjectSso.HOST), uid)
        // For this user the host client also reports the role "admin".
        assertEquals(uid to "admin", host.subject to host.role)
        // Every NativeProject entry gets its own exchange and verification.
        NativeProject.entries.forEach { project ->
            val cookie = ProjectSso.exchange(id, project.origin)
            assertEquals(uid, NativeProjectClient(project).verify(cookie, uid).subject)
        }
    }

    @Test
    fun theProjectLoginsOpenTheUnifiedLoginFirstWhenThereIsNoIdentity() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // No identity is stored yet, so both project logins start UnifiedLoginActivity.
        activity.openApiLogin()
        assertEquals(UnifiedLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.openHostLogin()
        assertEquals(UnifiedLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val settings = Settings(activity)
        val (user, id) = identity("ann@example.test")
        // adoptUnifiedIdentity returns true once the identity is stored. After that, the host
        // login starts ProjectLoginActivity with the "project" extra set to AppProject.HOST.id.
        assertTrue(settings.adoptUnifiedIdentity(settings.snapshot(), id, user.json()))
        activity.openHostLogin()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ProjectLoginActivity::class.java.name, started.component?.className)
        assertEquals(AppProject.HOST.id, started.getStringExtra("project"))
        // Drives the activity through to destroyed so the controller is torn down inside the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun aProjectSessionOfAnotherUserIsRefused() {
        val (ann, _) = identity("admin-ann@example.test")
        val (_, bob) = identity("admin-bob@example.test")
        val subject = ann.id.toString()
        // The cookie belongs to the second user while the expected subject is the first. Each
        // client refuses in its own way: 403 for the API client, "identity_mismatch" for the host
        // client, and IllegalStateException for the native client.
        val api = assertThrows(OaException::class.java) { ApiQuotaClient().verify(ProjectSso.exchange(bob, ApiProject.ORIGIN), subject) }
        assertEquals(403, api.status)
        val host = assertThrows(OaException::class.java) { HostClient().verify(ProjectSso.exchange(bob, ProjectSso.HOST), subject) }
        assertEquals("identity_mismatch", host.code)
        val drive = ProjectSso.exchange(bob, NativeProject.DRIVE.origin)
        assertThrows(IllegalStateException::class.java) { NativeProjectClient(NativeProject.DRIVE).verify(drive, subject) }
    }

    @Test
    fun theSsoTrustsOnlyTheIdentityAndTargetOriginsAndMapsAnExpiredIdentity() {
        // Both the identity origin and the target host are accepted over https with default ports.
        assertTrue(ProjectSso.trusted("https://oa.example/api/v1/auth/authorize?return=x", ProjectSso.HOST))
        assertTrue(ProjectSso.trusted("https://host.example/api/login/callback", ProjectSso.HOST))
        // Refused: plain http, another host, an explicit port, user info, a fragment, and another
        // project's host.
        listOf("http://host.example/", "https://evil.example/", "https://host.example:8443/", "https://u@host.example/",
            "https://host.example/#x", "https://api.project.example/").forEach { assertFalse(it, ProjectSso.trusted(it, ProjectSso.HOST)) }
        val (_, id) = identity("ann@example.test")
        // An untrusted origin makes exchange throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ProjectSso.exchange(id, "https://evil.example") }
        // Clearing the backend's logins makes the identity's token unknown, so the exchange maps
        // to status 401 with code "unified_login".
        synchronized(backend) { backend.logins.clear() }
        val expired = assertThrows(OaException::class.java) { ProjectSso.exchange(id, ProjectSso.HOST) }
        assertEquals(401 to "unified_login", expired.status to expired.code)
        val (_, live) = identity("bob@example.test")
        mapOf(403 to "project_permission", 503 to "sso_unavailable").forEach { (status, code) ->
            // The identity service answers the hop with this status instead of its redirect.
            val answering = ProjectTransport.client.newBuilder().addInterceptor { chain ->
                chain.proceed(chain.request()).let { if (chain.request().header("X-Forwarded-Host") == "oa.example") it.newBuilder().code(status).build() else it }
            }.build()
            // The interceptor rewrites the status of the identity service's answer. Passing that
            // client to exchange shows 403 mapping to "project_permission" and 503 mapping to
            // "sso_unavailable".
            assertEquals(code, assertThrows(OaException::class.java) { ProjectSso.exchange(live, ProjectSso.HOST, answering) }.code)
        }
    }
}
