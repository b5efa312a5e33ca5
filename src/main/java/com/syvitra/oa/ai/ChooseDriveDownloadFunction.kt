package com.syvitra.oa.ai

import org.json.JSONObject

/**
 * Forwards the download JSON object as is to activity.chooseDriveDownload.
 */
private class ChooseDriveDownloadFunction(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(download: JSONObject) {
        activity.chooseDriveDownload(download)
    }
}
