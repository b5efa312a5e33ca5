/*
 * Shows the AI project root by passing AppRoot the activity's AI model, plus callbacks that open
 * files, return to projects and call the app update check with true.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.Composable

internal class AppRootContent(private val activity: MainActivity) : @Composable ((() -> Unit) -> Unit) {
    @Composable
    override fun invoke(openProjects: () -> Unit) {
        val model = activity.aiModel()
        AppRoot(
            vm = model,
            onOpenFile = activity::openFile,
            onOpenProjects = openProjects,
            onCheckAppUpdate = { activity.updateModel.check(true) }
        )
    }
}
