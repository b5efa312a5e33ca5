/*
 * Predicate that is true once positionMessageIndex finds the saved position's message ID in the
 * messages, or once both loading and history sync have stopped.
 */
package com.syvitra.oa.ai

internal class ChatScreenPositionLoaded(private val savedPosition: ConversationPosition) : suspend (AppState) -> Boolean {
    override suspend operator fun invoke(value: AppState): Boolean =
        positionMessageIndex(value.messages, savedPosition.messageId) != null ||
                (!value.loadingMessages && !value.historySyncing)
}
