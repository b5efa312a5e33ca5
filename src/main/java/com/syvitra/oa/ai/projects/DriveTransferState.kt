package com.syvitra.oa.ai.projects

import org.json.JSONObject

/**
 * The defaults describe an idle state: not busy, no progress, and nothing pending.
 */
data class DriveTransferState(
    val busy: Boolean = false,
    val message: String = "",
    val subject: String = "",
    val progress: Float? = null,
    val name: String = "",
    val rows: List<JSONObject> = emptyList(),
)
