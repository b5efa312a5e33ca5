package com.syvitra.oa.ai

/**
 * Forwards path and parent, in that order, to activity.chooseDriveUpload.
 */
internal class ChooseDriveUploadFunction(private val activity: MainActivity) : (String, String) -> Unit {
    override fun invoke(path: String, parent: String) {
        activity.chooseDriveUpload(path, parent)
    }
}

/**
 * The shell builds the drive upload callback under this name.
 */
internal typealias DriveRef3 = ChooseDriveUploadFunction

/**
 * The upload policy for names already in the folder: skip, replace or error.
 */
typealias DriveSourceMode = String
