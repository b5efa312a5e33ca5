/*
 * Maps a saved message id back to its index, or null when blank or gone.
 */
package com.syvitra.oa.ai

/** 在 ID 仍有效时，从阅读位置重新推导出当前消息下标。 */
internal fun positionMessageIndex(
    messages: List<ChatMessage>,
    id: String?,
): Int? {
    val messageId = id?.takeIf(String::isNotBlank) ?: return null
    return messages.indexOfFirst { it.id == messageId }.takeIf { it >= 0 }
}
