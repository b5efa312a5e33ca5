package com.syvitra.oa.ai

/**
 * Forwards path and parent, in that order, to activity.chooseDriveUpload.
 */
private class ChooseDriveUploadFunction(private val activity: MainActivity) : (String, String) -> Unit {
    override fun invoke(path: String, parent: String) {
        activity.chooseDriveUpload(path, parent)
    }
}
