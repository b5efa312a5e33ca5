package com.syvitra.oa.ai

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val generation = SessionSync.Generation()
    private var pollJob: Job? = null
    private var historyPreviewJob: Job? = null
    @Volatile
    private var historyRetryAt = 0L
    var inForeground = false
    private var lastUpdateCheckAt = 0L
    @Volatile
    var chatVisible = true

    /** (Re)start the background sync loop, cancelling any previous one. */
    fun startPolling() {
        stopPolling()
        // Status, chat and history jobs are children of this coroutine, so cancelling pollJob also
        // cancels any of them still running.
        pollJob = viewModelScope.launch(Dispatchers.IO) {
            val statusTickAt = AtomicLong(0)
            val commandTickAt = AtomicLong(0)
            // Shared by every pollChat call in this loop run, and reset when polling is restarted.
            val chatSyncState = Ref.ObjectRef<Any?>()
            var historyJob: Job? = null
            var chatJob: Job? = null
            var statusJob: Job? = null

            // Kick off the first load right away instead of waiting a full cycle.
            launch { syncOnStart() }
            while (isActive) {
                // Only idle-wait while the app is in the background.
                if (!inForeground) {
                    delay(6_000L)
                    continue
                }
                // Read once per pass, so a chat poll works with the session and instance as they
                // were at launch.
                val session = generation.session
                val instance = state.value.instance?.id
                val sessionGroupActive = currentSessionGroupActive(state.value)
                // Starts history sync only after the retry time has passed, with no sync in
                // flight, and at least 900 ms after the last one.
                if (chatVisible &&
                    System.currentTimeMillis() >= historyRetryAt &&
                    historyJob?.isActive != true &&
                    !state.value.historySyncing &&
                    System.currentTimeMillis() - state.value.lastSyncedAt >= 900L
                ) {
                    historyJob = launch { syncHistory() }
                }
                if (chatVisible && chatJob?.isActive != true) {
                    chatJob = launch {
                        pollChat(
                            instance,
                            session,
                            sessionGroupActive,
                            commandTickAt,
                            statusTickAt,
                            chatSyncState
                        )
                    }
                }
                if (statusJob?.isActive != true &&
                    System.currentTimeMillis() - statusTickAt.get() >= 10_000L
                ) {
                    // Stamped at launch, so the 10 s gap is measured from start to start, not from
                    // finish.
                    statusTickAt.set(System.currentTimeMillis())
                    statusJob = launch { pollStatus(session) }
                }
                // Update check runs at most every 30 minutes.
                if (System.currentTimeMillis() - lastUpdateCheckAt >= 1_800_000L) {
                    // The loop waits here until the check returns on the main thread.
                    withContext(Dispatchers.Main) { checkForUpdates() }
                }
                // Poll faster while work is in flight.
                val active = state.value.sending ||
                    state.value.commands.any { it.running || it.queued } ||
                    currentSessionGroupActive(state.value) ||
                    System.currentTimeMillis() < commandTickAt.get()
                delay(PollingCadence.delayMillis(active))
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    override fun onCleared() {
        cancelArtifactDownload()
        historyPreviewJob?.cancel()
        super.onCleared()
        stopPolling()
    }

    private data class NewModelScope(
        val instance: Int,
        val gen: Long,
        val identity: Settings.AuthSnapshot,
        val group: String?,
    )
}
