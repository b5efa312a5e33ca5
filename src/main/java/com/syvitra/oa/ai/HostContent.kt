/*
 * Renders the host screen from the activity's host model state. Check and save both go through
 * model.operate, tagged "check" or "metadata", and save also passes along the edited changes.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.Composable
import com.syvitra.oa.ai.projects.HostScreen

internal class HostContent(private val activity: MainActivity) : @Composable ((() -> Unit) -> Unit) {
    @Composable
    override fun invoke(it: () -> Unit) {
        val model = activity.hostModel()
        val state = model.state.value
        HostScreen(
            state = state,
            onRefresh = model::refresh,
            onLogin = activity::openHostLogin,
            onCheck = { server -> model.operate(server, "check") },
            onSave = { server, changes -> model.operate(server, "metadata", changes) }
        )
    }
}
