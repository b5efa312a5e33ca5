/*
 * Delegates history loading to the view model and passes the again flag unchanged.
 */
package com.syvitra.oa.ai

internal suspend fun reloadHistory(viewModel: AppViewModel, again: Boolean) {
    viewModel.loadHistory(again)
}
