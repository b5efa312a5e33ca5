/*
 * Maps a poll attempt to a wait that grows from 150 ms up to a 1,500 ms cap.
 */
package com.syvitra.oa.ai

object ReceiptPolling {
    private val delays = longArrayOf(150, 250, 400, 650, 1_000, 1_500)

    fun delayMillis(attempt: Int): Long = delays[attempt.coerceIn(0, delays.lastIndex)]
}
