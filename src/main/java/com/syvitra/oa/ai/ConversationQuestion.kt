/*
 * Holds a question's key, preview text and a Long time value.
 */
package com.syvitra.oa.ai

internal data class ConversationQuestion(
    val key: String,
    val preview: String,
    val at: Long,
)
