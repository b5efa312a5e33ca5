package com.syvitra.oa.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.syvitra.oa.ai.projects.AppProject
import com.syvitra.oa.ai.projects.DomainScreen
import com.syvitra.oa.ai.projects.DriveScreen
import com.syvitra.oa.ai.projects.ProjectShell

// Root content of MainActivity: the project shell with one screen per project, followed by the update dialog.
@Composable
internal fun MainActivityContent(activity: MainActivity) {
    // Each callback is remembered, so the shell keeps the same instances until the activity
    // instance changes.
    val onProjectSelected: (AppProject) -> Unit = remember(activity) { SelectProjectFunction(activity) }
    // The AppProject argument is ignored because visibleProject takes none.
    val onProjectShown: (AppProject) -> Unit = remember(activity) { { activity.visibleProject() } }
    val ai = remember(activity) { AppRootContent(activity) }
    val api = remember(activity) { ApiQuotaContent(activity) }
    val host = remember(activity) { HostContent(activity) }
    // Arguments are positional: the three project contents come before the drive and domain
    // contents.
    ProjectShell(
        activity.project,
        onProjectSelected,
        onProjectShown,
        ai = { ai(it) },
        api = { api(it) },
        host = { host(it) },
        drive = {
            // The model is looked up each time this slot composes.
            DriveScreen(
                activity.driveModel(),
                remember(activity) { { activity.openIndependentLogin(AppProject.DRIVE) } },
                remember(activity) { DriveRef2(activity) },
                remember(activity) { DriveRef3(activity) },
                remember(activity) { activity::chooseDriveFolder }
            )
        },
        domain = {
            DomainScreen(activity.domainModel(), remember(activity) { { activity.openIndependentLogin(AppProject.DOMAIN) } })
        },
        onAccount = remember(activity) { activity::openAccountLogin },
        onCheckUpdate = remember(activity) { { activity.updateModel.check(true) } }
    )
    // Composed after the shell in the same group.
    AppUpdateDialog(activity.updateModel)
}
