/*
 * Recorded host request: its id, target server id and number, and action.
 */
package com.syvitra.oa.ai.projects

data class HostPendingOperation(
    val requestId: String,
    val serverId: String,
    val number: Int,
    val action: String,
    val running: Boolean = false,
)
