/*
 * Renders the API quota screen from the activity's API model: it reads the model's current state
 * and passes callbacks that route login, refresh, back and account switching to the activity and
 * the model.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.Composable
import com.syvitra.oa.ai.projects.ApiQuotaScreen

internal class ApiQuotaContent(private val activity: MainActivity) : @Composable ((() -> Unit) -> Unit) {
    @Composable
    override fun invoke(openProjects: () -> Unit) {
        val model = activity.apiModel()
        val state = model.state.value
        // Refresh calls the model with true, and back runs the caller's openProjects callback.
        ApiQuotaScreen(
            state = state,
            onLogin = activity::openApiLogin,
            onRefresh = { model.refresh(true) },
            onBack = openProjects,
            onSwitchAccount = model::switchAccount
        )
    }
}
