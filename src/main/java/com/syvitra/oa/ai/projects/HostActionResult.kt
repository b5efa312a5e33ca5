package com.syvitra.oa.ai.projects

/** Result of one hosts action. */
data class HostActionResult(
    val requestId: String,
    val succeeded: Boolean,
    val known: Boolean,
    val message: String,
)
