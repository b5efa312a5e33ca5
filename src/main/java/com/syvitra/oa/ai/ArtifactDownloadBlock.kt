/*
 * Downloads an artifact into the given file and wraps any thrown exception in a Result. The live
 * call is stored so it can be cancelled later. Progress updates reach the main thread at most once
 * every 200 ms.
 */
package com.syvitra.oa.ai

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun AppViewModel.downloadArtifactBlock(
    artifact: Artifact,
    output: File,
    generation: Long,
): Result<File> {
    var lastProgressTime = 0L
    return runCatching(
        block = {
            val downloadId = artifact.id
            val downloadName = artifact.name
            val onStart = { call: okhttp3.Call ->
                artifactCall = call
                if (artifactCancelled) {
                    // If a cancel was requested before this call started, it is cancelled at once,
                    // so a cancel that came first still stops the download.
                    call.cancel()
                }
                Unit
            }
            val onProgress = { progress: Long ->
                // 会话已切换时取消下载
                if (generation != this@downloadArtifactBlock.generation.session) {
                    cancelArtifactDownload()
                }
                val now = SystemClock.elapsedRealtime()
                if (now - lastProgressTime >= 200L) {
                    lastProgressTime = now
                    // Progress arrives on the download thread, so the state change is launched on
                    // Main.
                    viewModelScope.launch(Dispatchers.Main) {
                        applyArtifactDownloadBytes(artifact, progress)
                    }
                    Unit
                } else {
                }
            }
            api.downloadArtifact(downloadId, downloadName, output, onStart, onProgress)
        },
    )
}
