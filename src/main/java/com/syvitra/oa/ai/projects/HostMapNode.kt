/*
 * Map node linked to its parent by key, with kind, server id, labels and status.
 */
package com.syvitra.oa.ai.projects

data class HostMapNode(
    val key: String,
    val parent: String,
    val kind: Int,
    val serverId: String,
    val title: String,
    val detail: String,
    val status: String = ""
)
