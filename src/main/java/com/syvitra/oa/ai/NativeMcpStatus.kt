/*
 * Holds string pairs observed for a directory and scope, with a truncation flag.
 */
package com.syvitra.oa.ai

data class NativeMcpStatus(
    val directory: String = "",
    val observedAt: String = "",
    val scope: String = "",
    val items: List<Pair<String, String>> = emptyList(),
    val truncated: Boolean = false
)
