/*
 * Wraps the view model's cancelArtifactDownload call in a no-argument function object.
 */
package com.syvitra.oa.ai

private class CancelArtifactDownloadAction(
    private val receiver: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cancelArtifactDownload()
    }
}
