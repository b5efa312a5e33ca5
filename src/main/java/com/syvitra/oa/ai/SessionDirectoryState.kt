/*
 * Immutable holder of a pending string, a busy flag and an error string, defaulting to empty and
 * not busy.
 */
package com.syvitra.oa.ai

data class SessionDirectoryState(
    val pending: String = "",
    val busy: Boolean = false,
    val error: String = "",
)
