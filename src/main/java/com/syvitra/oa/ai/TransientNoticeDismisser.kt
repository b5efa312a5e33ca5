/*
 * Clears the notice after 2.6 seconds, but only if isTransientNotice accepts it.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class TransientNoticeDismisser(
    private val transientNotice: String,
    private val vm: AppViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When the notice is not transient, the effect returns without clearing it.
        if (!isTransientNotice(transientNotice)) {
            return
        }
        delay(2_600)
        vm.clearNotice()
    }
}
