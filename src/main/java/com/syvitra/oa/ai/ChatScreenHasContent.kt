/*
 * Predicate that is true when messages exist, or when neither loading nor history sync is running.
 */
package com.syvitra.oa.ai

internal class ChatScreenHasContent : suspend (AppState) -> Boolean {
    override suspend operator fun invoke(value: AppState): Boolean =
        value.messages.isNotEmpty() || (!value.loadingMessages && !value.historySyncing)
}
