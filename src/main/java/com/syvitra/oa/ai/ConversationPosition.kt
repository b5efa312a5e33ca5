/*
 * Immutable value of a message id, offset and position flags, compared field by field.
 */
package com.syvitra.oa.ai

data class ConversationPosition(
    val messageId: String?,
    val offset: Int,
    val atLatest: Boolean,
    val readingQuestion: Boolean,
    val seenTailKey: String?,
)
