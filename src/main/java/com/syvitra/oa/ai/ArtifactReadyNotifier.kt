/*
 * Passes the file to onSaved only when its session is current and the download was not cancelled.
 */
package com.syvitra.oa.ai

import java.io.File

internal suspend fun AppViewModel.notifyArtifactReady(
    generation: Long,
    file: File,
    onSaved: (File) -> Unit,
) {
    return if (generation == this.generation.session && !artifactCancelled) {
        onSaved(file)
    } else {
    }
}
