package com.syvitra.oa.ai

import org.json.JSONObject

/**
 * Forwards the download JSON object as is to activity.chooseDriveDownload.
 */
internal class ChooseDriveDownloadFunction(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(download: JSONObject) {
        activity.chooseDriveDownload(download)
    }
}

/**
 * The shell builds the drive download callback under this name.
 */
internal typealias DriveRef2 = ChooseDriveDownloadFunction
