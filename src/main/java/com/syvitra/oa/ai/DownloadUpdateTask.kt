/*
 * Runs the update download on the IO dispatcher. On success it marks progress as 100 and starts
 * installation; on failure it records the error message.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.downloadUpdateTask(info: ReleaseInfo) {
    val releaseInfo = info
    withContext(Dispatchers.IO) {
        downloadUpdateBlock(releaseInfo)
    }.onSuccess { file ->
        updateState {
            it.copy(
                downloading = false,
                downloadProgress = 100,
            )
        }
        installUpdate(file)
    }.onFailure { error ->
        updateState {
            it.copy(
                downloading = false,
                error = error.message ?: "下载新版本失败",
            )
        }
    }
}
