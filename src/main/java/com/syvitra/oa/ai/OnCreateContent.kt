package com.syvitra.oa.ai

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.syvitra.oa.ai.projects.AppProject
import com.syvitra.oa.ai.projects.DomainScreen
import com.syvitra.oa.ai.projects.DomainViewModel
import com.syvitra.oa.ai.projects.DriveScreen
import com.syvitra.oa.ai.projects.DriveViewModel
import com.syvitra.oa.ai.projects.ProjectShell

// Root content of MainActivity: the project shell with one screen per project, followed by the update dialog.
internal class OnCreateContent(private val activity: MainActivity) : (Composer, Int) -> Unit {
    /**
     * Runs on every recomposition of the activity root. Each callback is remembered, so the shell
     * keeps the same instances until the activity instance changes.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The body runs unless the change bits report no change while the composer may skip. In
        // that case the whole group is skipped.
        if ((changed and 0x3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                // Runs only while tracing is active. Each traceEventStart is paired with the
                // traceEventEnd at the end of this body.
                traceEventStart(-1721817080,changed,-1,"com.syvitra.oa.ai.MainActivity.onCreate.<anonymous>.<anonymous> (MainActivity.kt:213)")
            }
            val project: AppProject = activity.project
            // Each callback sits in its own replace group with a distinct key. The slot table is
            // positional, so reordering or dropping a group shifts every remembered value after
            // it.
            composer.startReplaceGroup(-464353404)
            val projectRefChanged: Boolean = composer.changedInstance(activity)
            var projectRef: Any? = composer.rememberedValue()
            // The callback is rebuilt only when the activity instance changed or the slot is still
            // empty. This keeps onProjectSelected the same object across recompositions.
            if (projectRefChanged || projectRef === Composer.Companion.Empty) {
                projectRef = OnCreateRef1(activity)
                composer.updateRememberedValue(projectRef)
            }
            val onProjectSelected: (AppProject) -> Unit = projectRef as (AppProject) -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464352889)
            val visibleChanged: Boolean = composer.changedInstance(activity)
            var visibleAction: Any? = composer.rememberedValue()
            if (visibleChanged || visibleAction === Composer.Companion.Empty) {
                // The AppProject argument is ignored because visibleProject takes none.
                val onProjectVisible: (AppProject) -> Unit = {
                    activity.visibleProject()
                }
                visibleAction = onProjectVisible
                composer.updateRememberedValue(visibleAction)
            }
            val onProjectShown: (AppProject) -> Unit = visibleAction as (AppProject) -> Unit
            composer.endReplaceGroup()
            // Each key must stay unique and unchanged for its slot. Tracked lambdas are reused
            // across recompositions rather than rebuilt.
            val content3 = rememberComposableLambda(673706893,true, ProjectContent3(activity),composer,54) as (() -> Unit, Composer, Int) -> Unit
            val content4 = rememberComposableLambda(-366584946,true, ProjectContent4(activity),composer,54) as (() -> Unit, Composer, Int) -> Unit
            val content5 = rememberComposableLambda(-1406876785,true, ProjectContent5(activity),composer,54) as (() -> Unit, Composer, Int) -> Unit
            val driveContent = rememberComposableLambda(1847798672,true, object : (() -> Unit, Composer, Int) -> Unit {
                override fun invoke(it: () -> Unit, composer: Composer, changed: Int) {
                    // Same skip rule as the outer body, applied to this lambda's own change bits.
                    if (changed and 0x11 != 16 || !composer.skipping) {
                        if (isTraceInProgress()) {
                            traceEventStart(1847798672, changed, -1, "com.syvitra.oa.ai.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:219)")
                        }
                        // The model is looked up each time this lambda runs; it is not remembered
                        // here.
                        val model: DriveViewModel = activity.driveModel()
                        composer.startReplaceGroup(-614716484)
                        val loginChanged: Boolean = composer.changedInstance(activity)
                        var loginAction: Any? = composer.rememberedValue()
                        if (loginChanged || loginAction === Composer.Companion.Empty) {
                            val openLogin: Function0<Unit> = {
                                activity.openIndependentLogin(AppProject.DRIVE)
                            }
                            loginAction = openLogin
                            composer.updateRememberedValue(loginAction)
                        }
                        val onLogin = loginAction as Function0<Unit>
                        composer.endReplaceGroup()
                        composer.startReplaceGroup(-614715191)
                        val directoryChanged: Boolean = composer.changedInstance(activity)
                        var directoryRef: Any? = composer.rememberedValue()
                        if (directoryChanged || directoryRef === Composer.Companion.Empty) {
                            directoryRef = DriveRef2(activity)
                            composer.updateRememberedValue(directoryRef)
                        }
                        val fetchDriveDirectory: (String) -> Unit = directoryRef as (String) -> Unit
                        composer.endReplaceGroup()
                        composer.startReplaceGroup(-614714489)
                        val uploadChanged: Boolean = composer.changedInstance(activity)
                        var uploadRef: Any? = composer.rememberedValue()
                        if (uploadChanged || uploadRef === Composer.Companion.Empty) {
                            uploadRef = DriveRef3(activity)
                            composer.updateRememberedValue(uploadRef)
                        }
                        val prepareUpload: (String, DriveSourceMode) -> Unit = uploadRef as (String, DriveSourceMode) -> Unit
                        composer.endReplaceGroup()
                        composer.startReplaceGroup(-614713849)
                        val folderChanged: Boolean = composer.changedInstance(activity)
                        var folderRef: Any? = composer.rememberedValue()
                        if (folderChanged || folderRef === Composer.Companion.Empty) {
                            // This is a bound reference to the current activity, which is why it
                            // is rebuilt when the activity instance changes.
                            val chooseFolder: (String, String) -> Unit = activity::chooseDriveFolder
                            folderRef = chooseFolder
                            composer.updateRememberedValue(folderRef)
                        }
                        val openFolderChooser: (String, String) -> Unit = folderRef as (String, String) -> Unit
                        composer.endReplaceGroup()
                        // DriveScreen receives four remembered callbacks, so fresh lambda
                        // instances do not stop it from skipping.
                        DriveScreen(model, onLogin, fetchDriveDirectory, prepareUpload, openFolderChooser, composer, 0)
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    } else {
                        composer.skipToGroupEnd()
                    }
                }
            },composer,54) as (() -> Unit, Composer, Int) -> Unit
            val domainContent = rememberComposableLambda(807506833,true, object : (() -> Unit, Composer, Int) -> Unit {
                override fun invoke(it: () -> Unit, composer: Composer, changed: Int) {
                    if (changed and 0x11 != 16 || !composer.skipping) {
                        if (isTraceInProgress()) {
                            traceEventStart(807506833, changed, -1, "com.syvitra.oa.ai.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:220)")
                        }
                        val model: DomainViewModel = activity.domainModel()
                        composer.startReplaceGroup(-614711331)
                        val loginChanged: Boolean = composer.changedInstance(activity)
                        var loginAction: Any? = composer.rememberedValue()
                        if (loginChanged || loginAction === Composer.Companion.Empty) {
                            // Differs from the drive login callback only in the project passed.
                            val openLogin: Function0<Unit> = {
                                activity.openIndependentLogin(AppProject.DOMAIN)
                            }
                            loginAction = openLogin
                            composer.updateRememberedValue(loginAction)
                        }
                        val onLogin = loginAction as Function0<Unit>
                        composer.endReplaceGroup()
                        DomainScreen(model, onLogin, composer, 0)
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    } else {
                        composer.skipToGroupEnd()
                    }
                }
            },composer,54) as (() -> Unit, Composer, Int) -> Unit
            composer.startReplaceGroup(-464323609)
            val accountLoginChanged: Boolean = composer.changedInstance(activity)
            var accountLoginRef: Any? = composer.rememberedValue()
            if (accountLoginChanged || accountLoginRef === Composer.Companion.Empty) {
                // Bound method reference; it is replaced whenever the activity instance changes.
                accountLoginRef = activity::openAccountLogin
                composer.updateRememberedValue(accountLoginRef)
            }
            val onAccountLogin: () -> Unit = accountLoginRef as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464322539)
            val updateCheckChanged: Boolean = composer.changedInstance(activity)
            var updateCheckAction: Any? = composer.rememberedValue()
            if (updateCheckChanged || updateCheckAction === Composer.Companion.Empty) {
                val checkUpdate: Function0<Unit> = {
                    activity.updateModel.check(true)
                }
                updateCheckAction = checkUpdate
                composer.updateRememberedValue(updateCheckAction)
            }
            val onCheckUpdate: () -> Unit = updateCheckAction as () -> Unit
            composer.endReplaceGroup()
            // Arguments are positional: the three project contents come before the drive and
            // domain contents.
            ProjectShell(project, onProjectSelected, onProjectShown, content3, content4, content5, driveContent, domainContent, onAccountLogin, onCheckUpdate, composer, 14380032, 0)
            // Composed after the shell in the same group, so it is skipped together with the
            // shell.
            AppUpdateDialog(activity.updateModel, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // A skipped body must still move past its group so that later slots stay aligned.
            composer.skipToGroupEnd()
        }
    }
}
