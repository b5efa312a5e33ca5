/*
 * Runs the logout request, captures any failure as a Result and passes it to logoutResultBlock on
 * the main thread.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.logoutRequestBlock(logoutRequest: () -> Unit, gen: Long) {
val result = runCatching { logoutRequest() }
            withContext(Dispatchers.Main) {
                logoutResultBlock(gen,result)
            }
}
