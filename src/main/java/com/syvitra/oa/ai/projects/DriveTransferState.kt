package com.syvitra.oa.ai.projects

import org.json.JSONObject

/**
 * The defaults describe an idle state: not busy, no progress fraction, and nothing pending.
 */
data class DriveTransferState(
    val busy: Boolean = false,
    val message: String = "",
    val subject: String = "",
    val fraction: Float? = null,
    val currentName: String = "",
    val pending: List<JSONObject> = emptyList(),
)
