/*
 * Reloads commands only while the session generation and identity still match the passed-in
 * values.
 */
package com.syvitra.oa.ai

suspend fun commandsRetry(gen: Long, viewModel: AppViewModel, identity: Settings.AuthSnapshot) {
    if (gen != viewModel.generation.session || !viewModel.settings.isCurrent(identity)) return
    viewModel.loadCommands()
}
