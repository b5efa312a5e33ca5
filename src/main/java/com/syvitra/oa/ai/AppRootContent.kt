package com.syvitra.oa.ai

import androidx.compose.runtime.Composable

private class AppRootContent(private val activity: MainActivity) : @Composable ((() -> Unit) -> Unit) {
    @Composable
    override fun invoke(openProjects: () -> Unit) {
        // Model is read from the activity on each composition; Back goes through openProjects.
        val model = activity.aiModel()
        AppRoot(
            state = model,
            onOpenFile = activity::openFile,
            onBackProjects = openProjects,
            onCheckUpdate = { activity.updateModel.check(true) }
        )
    }
}
