/*
 * Pairs a label string with a no-argument action callback.
 */
package com.syvitra.oa.ai

internal data class ConversationTool(
    val label: String,
    val action: () -> Unit,
)
