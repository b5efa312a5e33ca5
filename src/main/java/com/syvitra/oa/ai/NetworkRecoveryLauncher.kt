/*
 * Debounces network-restored events: each call cancels the pending job held on the activity and
 * starts a new one. After half a second, that job refreshes the update model and the selected
 * project's model.
 */
package com.syvitra.oa.ai

import com.syvitra.oa.ai.projects.AppProject
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class NetworkRecoveryLauncher(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the most recent network change schedules a refresh.
        activity.networkRecoveryJob?.cancel()
        // The job is stored on the activity so that the next call can cancel it. For example, with
        // changes 200 ms apart, only one refresh runs, about 700 ms after the first change.
        activity.networkRecoveryJob = scope.launch {
            delay(500)
            // The update model always hears of the restore once the app has started. A project
            // model is refreshed only if it is the visible project and its created flag is set.
            if (activity.appStarted) {
                activity.updateModel.onNetworkRestored()
                if (activity.project == AppProject.AI && activity.aiCreated) activity.viewModel.onNetworkRestored()
                if (activity.project == AppProject.API && activity.apiCreated) activity.quotaModel.onNetworkRestored()
                if (activity.project == AppProject.HOST && activity.hostCreated) activity.hostViewModel.onNetworkRestored()
                if (activity.project == AppProject.DRIVE && activity.driveCreated) activity.driveViewModel.refresh()
                if (activity.project == AppProject.DOMAIN && activity.domainCreated) activity.domainViewModel.refresh()
            }
        }
    }
}

/** Run from the network callback: schedules the debounced refresh of the visible project. */
internal suspend fun recoverNetwork(activity: MainActivity) = NetworkRecoveryLauncher(activity)(activity.lifecycleScope)
