/*
 * Keeps at most one pending retry per lane for reads that failed with a transient error, and runs
 * the caller's action after a backoff delay that grows each time the same token fails again. Every
 * call, and each delayed run, executes on the main dispatcher, so the pending, attempts and paused
 * fields are only touched there. A success or a permanent error drops the lane's state. Pausing
 * cancels timers but keeps the entries.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReadRecoveryScheduler(
    private val scope: CoroutineScope,
    private val onPendingChanged: (Boolean) -> Unit = {},
    private val delayMillis: (Int) -> Long = ReadRetryPolicy::delayMillis
) {
    private data class Entry(
        val token: String,
        val eligible: () -> Boolean,
        val action: () -> Unit,
        var job: Job? = null
    )

    // Retry waiting per lane, in insertion order.
    private val pending = linkedMapOf<String, Entry>()

    // Per lane: the token being retried and how many failures it has had so far.
    private val attempts = mutableMapOf<String, Pair<String, Int>>()
    private var paused = false

    fun failed(lane: String, token: String, error: Throwable, eligible: () -> Boolean, action: () -> Unit) {
        scope.launch(Dispatchers.Main.immediate) {
            if (!ReadRetryPolicy.transient(error)) {
                remove(lane, token)
                return@launch
            }
            val current = pending[lane]
            // A retry for the same token is already running.
            if (current?.token == token && current?.job?.isActive == true) return@launch
            current?.job?.cancel()
            // The count restarts at zero when the lane's token changes. The delay uses the count
            // from before this failure, so the first failure waits 1,500 ms and the second 3,000
            // ms.
            val previous = attempts[lane]?.takeIf { it.first == token }?.second ?: 0
            attempts[lane] = token to previous + 1
            val entry = Entry(token, eligible, action)
            pending[lane] = entry
            // While paused or ineligible, the entry is stored without a job, and only resume can
            // fire it.
            if (!paused && eligible()) schedule(lane, entry, delayMillis(previous))
            onPendingChanged(pending.isNotEmpty())
        }
    }

    private fun schedule(lane: String, entry: Entry, delayMs: Long) {
        entry.job = scope.launch(Dispatchers.Main.immediate) {
            delay(delayMs)
            // Skip if the entry was replaced or removed while waiting.
            if (pending[lane] !== entry) return@launch
            // The attempts count is left in place, so a further failure of the same token gets the
            // next, longer delay.
            pending.remove(lane)
            onPendingChanged(pending.isNotEmpty())
            if (!paused && entry.eligible()) entry.action()
        }
    }

    fun succeeded(lane: String, token: String) {
        scope.launch(Dispatchers.Main.immediate) { remove(lane, token) }
    }

    private fun remove(lane: String, token: String) {
        // This only acts when the token matches, so a result for an older token leaves a newer
        // retry alone.
        if (pending[lane]?.token == token) pending.remove(lane)?.job?.cancel()
        if (attempts[lane]?.first == token) attempts.remove(lane)
        onPendingChanged(pending.isNotEmpty())
    }

    fun pause() {
        scope.launch(Dispatchers.Main.immediate) {
            paused = true
            // The entries stay pending without jobs until resume or clear.
            pending.values.forEach { it.job?.cancel(); it.job = null }
        }
    }

    fun resume() {
        scope.launch(Dispatchers.Main.immediate) {
            paused = false
            // This iterates over a copy because ineligible entries are removed from pending during
            // the loop. Eligible ones fire with no delay.
            pending.toMap().forEach { (lane, entry) ->
                entry.job?.cancel()
                if (entry.eligible()) schedule(lane, entry, 0)
                else pending.remove(lane)
            }
            onPendingChanged(pending.isNotEmpty())
        }
    }

    fun clear() {
        scope.launch(Dispatchers.Main.immediate) {
            pending.values.forEach { it.job?.cancel() }
            pending.clear()
            // Backoff counts reset, so later failures start again at the shortest delay.
            attempts.clear()
            onPendingChanged(false)
        }
    }
}
