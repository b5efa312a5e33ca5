package com.syvitra.oa.ai

import kotlinx.coroutines.delay

internal class SyncLoop(private val vm: NotesViewModel) {
    // Pulls from the server every 10 seconds until the coroutine is cancelled.
    suspend operator fun invoke() {
        while (true) {
            // The first sync runs immediately, before the first 10-second wait.
            vm.syncFromServer()
            delay(10_000L)
        }
    }
}
