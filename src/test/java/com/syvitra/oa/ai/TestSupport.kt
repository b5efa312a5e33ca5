package com.syvitra.oa.ai

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.syvitra.oa.stub.Backend
import com.syvitra.oa.stub.User
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [check] holds, failing after 30 s (the app's work runs on its own threads). */
internal fun waitFor(what: String, check: () -> Boolean) {
    val end = System.nanoTime() + 30_000_000_000L
    while (!check()) {
        assertTrue("timed out waiting for $what", System.nanoTime() < end)
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Signs a new user in to the stand-in's identity service and keeps that as the app's unified account. */
internal fun adoptUnifiedAccount(app: Application, backend: Backend, email: String, password: String = ""): User {
    val settings = Settings(app)
    val (user, token) = synchronized(backend) {
        User(backend.nextId(), email, password).also { backend.users += it }.let { it to backend.signIn(it, "oa.example") }
    }
    val identity = DirectAiLogin.Identity(user.id, "ops_session=$token", synchronized(backend) { backend.logins.getValue(token).csrf })
    assertTrue(settings.adoptUnifiedIdentity(settings.snapshot(), identity, user.json()))
    return user
}

/**
 * Drops the factory that lifecycle keeps once a process (AndroidViewModelFactory.getInstance): here it would hand
 * a later test's activities the Application of the test that made it.
 */
internal fun forgetSharedViewModelFactory() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

/** Shows [content] in a plain activity, as the app's screens are shown; the caller closes the scenario. */
internal fun launchScreen(app: Application, content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
}
