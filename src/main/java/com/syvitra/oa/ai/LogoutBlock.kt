/*
 * Calls the given logout request directly, with nothing around it.
 */
package com.syvitra.oa.ai

internal suspend fun logoutBlock(logoutRequest: () -> Unit) {
        logoutRequest()
    }
