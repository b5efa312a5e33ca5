package com.syvitra.oa.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

private suspend fun AppViewModel.loadSessionsBlock(refreshOnly: Boolean, identity: Settings.AuthSnapshot, gen: Long, instance: Instance, selection: Long, previousList: List<Session>) {
    try {
        coroutineScope {
            loadSessionsWork(refreshOnly, identity, gen, instance, selection, previousList)
        }
    } catch (e: Throwable) {
        // Also runs on failure or cancellation; NonCancellable lets the cleanup finish before the
        // exception is rethrown.
        withContext(NonCancellable + Dispatchers.Main) {
            loadSessionsCleanup(gen)
        }
        throw e
    }
    // The success path runs the same cleanup.
    withContext(NonCancellable + Dispatchers.Main) {
        loadSessionsCleanup(gen)
    }
}
