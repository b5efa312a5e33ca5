/*
 * Runs MainActivity under Robolectric with a Compose rule. One test picks a project from the
 * switcher and checks that the choice is still shown after the activity is recreated. The other
 * seeds the AI view model with a running command. It then checks that moving the activity to
 * CREATED starts RunProgressService for that session, and that returning to RESUMED stops it.
 */
package com.syvitra.oa.ai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheAiLoginAndKeepsTheChosenProjectAcrossARestart() {
        // The escaped text is a label on the opening login screen, so its presence shows the app
        // starts there.
        compose.onNodeWithText("\u90ae\u7bb1").assertExists()
        compose.onNodeWithTag("project-switcher").performClick()
        compose.onNodeWithText("API").performClick()
        compose.onNodeWithText("API额度").assertExists()
        // recreate() destroys the activity and builds a new one, so the next assertion passes only
        // if the chosen project is restored rather than kept in the old composition.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("API额度").assertExists()
    }

    @Test
    fun theRunProgressServiceStartsOnPauseDuringARunAndStopsOnStart() {
        val app = shadowOf(compose.activity.application)
        compose.runOnUiThread {
            val vm = compose.activity.aiModel()
            // A selected instance, session "s1" and one command with status "running" make up the
            // state in which a pause counts as happening during a run.
            vm.state.value = vm.state.value.copy(
                instance = Instance(7, "oa", "oa", "", true, true, "", "", 1, 0, true),
                session = Session("s1", "部署", "", 0L, ""),
                commands = listOf(Command(1, "running", "", "", "", false, 0, false)),
            )
        }
        // Drains stop records left from startup, so the final nextStoppedService check sees only
        // the stop caused by resuming.
        while (app.nextStoppedService != null) Unit
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        val started = app.nextStartedService
        // The started Intent names RunProgressService and carries the session id as the
        // "session_id" extra.
        assertEquals(RunProgressService::class.java.name, started?.component?.className)
        assertEquals("s1", started?.getStringExtra("session_id"))
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        assertEquals(RunProgressService::class.java.name, app.nextStoppedService?.component?.className)
    }
}
