/*
 * Sets the artifact download id holder's value to null.
 */
package com.syvitra.oa.ai

internal suspend fun AppViewModel.clearArtifactDownloadId() {
    artifactDownloadId.value = null
}
