/*
 * Runs a session load in its own coroutine scope, then always runs the matching finish step on the
 * main thread, whether the load completes, fails or is cancelled.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.loadSessionsBlock(refreshOnly: Boolean, identity: Settings.AuthSnapshot, gen: Long, instance: Instance, selection: Long, previousList: List<Session>) {
    try {
        coroutineScope {
            LoadSessionsAction(refreshOnly, this@loadSessionsBlock, identity, gen, instance, selection, previousList)(this)
        }
    } catch (e: Throwable) {
        // NonCancellable lets the finish step run even after cancellation, and the original
        // exception is rethrown afterwards.
        withContext(NonCancellable + Dispatchers.Main) {
            LoadSessionsFinish(gen, this@loadSessionsBlock)()
        }
        throw e
    }
    withContext(NonCancellable + Dispatchers.Main) {
        LoadSessionsFinish(gen, this@loadSessionsBlock)()
    }
}
