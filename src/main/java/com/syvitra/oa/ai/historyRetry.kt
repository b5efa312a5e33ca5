/*
 * Forwards a history retry to loadHistory with the again flag unchanged.
 */
package com.syvitra.oa.ai

suspend fun historyRetry(viewModel: AppViewModel, again: Boolean) {
    viewModel.loadHistory(again)
}
