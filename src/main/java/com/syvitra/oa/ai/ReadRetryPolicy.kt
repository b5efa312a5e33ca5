/*
 * Decides which read errors are worth retrying and maps a retry count to a backoff delay.
 */
package com.syvitra.oa.ai

import java.io.IOException
import java.util.concurrent.CancellationException

object ReadRetryPolicy {
    fun transient(error: Throwable): Boolean = when (error) {
        is CancellationException -> false
        is InterruptedException -> false
        is IOException -> true
        is OaException -> error.status !in setOf(400, 401, 403, 404, 409, 422) &&
            (error.status in setOf(408, 425, 429) || error.status in 500..599 || error.code in setOf(
                "network_error",
                "read_timeout",
                "timeout",
                "auth_check_unconfirmed",
                "identity_renew_unconfirmed",
                "bad_response"
            ))
        else -> false
    }

    /**
     * Attempt 0 waits 1,500 ms. Attempts 4 and above stay at 30,000 ms.
     */
    fun delayMillis(attempt: Int): Long = listOf(1_500L, 3_000L, 6_000L, 15_000L, 30_000L)[attempt.coerceIn(0, 4)]
}
