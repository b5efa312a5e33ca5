/*
 * Downloads a release, turns byte counts into percentages posted to the main thread, and wraps
 * failures in a Result.
 */
package com.syvitra.oa.ai

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun AppViewModel.downloadUpdateBlock(info: ReleaseInfo): Result<File> {
    val releaseInfo = info
    return runCatching(
        block = {
            Updater.download(releaseInfo) { done, total ->
                val progress = if (total > 0L) ((done * 100) / total).toInt() else 0
                // Every callback launches an update, with no throttling. A total of zero or less
                // gives 0; 3 MB of 12 MB gives 25.
                viewModelScope.launch(Dispatchers.Main) {
                    applyUpdateProgress(releaseInfo, progress)
                }
                Unit
            }
        },
    )
}
