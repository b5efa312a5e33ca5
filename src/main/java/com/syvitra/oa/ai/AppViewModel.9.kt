package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = Settings(application)
    private val api = Api(settings)

    var state: MutableState<AppState> = mutableStateOf(AppState())
        private set

    private var olderJob: Job? = null
    private var messageCursor: String? = null
    private var historyMutex = Mutex()
    private val historyRereads = ConcurrentHashMap<Long, Boolean>()

    private var rawMessages: List<JSONObject> = emptyList()

    private val generation = SessionSync.Generation()
    private val readRecovery = ReadRecoveryScheduler()
    private var inForeground = false

    @Volatile
    private var chatVisible = true

    // Queue-control snapshot epoch; command observations default to it.
    @Volatile
    private var queueControlEpoch = 0L

    /**
     * Returns null without starting anything when there is no cursor, when a load or history sync
     * is already running, or before the first sync has finished.
     */
    internal fun loadOlderForPosition(): Job? {
        val cursor = messageCursor ?: return null
        if (state.value.loadingMessages || state.value.historySyncing) return null
        if (state.value.lastSyncedAt == 0L) {
            return null
        }
        // The generation and settings identity are captured before launching, so a page fetched
        // for an older session or identity is discarded rather than merged.
        val generationToken = generation.session
        val identity = settings.snapshot()
        // Only one older-page load runs at a time; the new job replaces the old one in olderJob.
        olderJob?.cancel()
        return viewModelScope.launch(Dispatchers.IO) {
            try {
                historyMutex.withLock {
                    // The generation may have moved on while waiting for the lock.
                    if (generationToken != generation.session) return@withLock
                    updateState {
                        it.copy(
                            loadingOlder = true
                        )
                    }
                    val instance = state.value.instance ?: return@withLock
                    val id = state.value.session?.id ?: return@withLock
                    val result = runCatching {
                        // Blocking network work runs interruptibly, so cancelling olderJob also
                        // interrupts the request.
                        runInterruptible {
                            // History-head cursors are not engine cursors; they are
                            // resolved through RecentConversation against the first held row.
                            if (cursor.startsWith("@history-head:")) {
                                val existing = rawMessages.firstOrNull()?.let(RecentConversation::id).orEmpty()
                                RecentConversation.recover(existing, cursor) { from ->
                                    HistoryPage.from(
                                        api.engineMessages(
                                            instanceId = instance.id,
                                            sessionId = id,
                                            limit = 50,
                                            before = from,
                                            identity = identity
                                        )
                                    )
                                }
                            } else {
                                HistoryPage.from(
                                    api.engineMessages(
                                        instanceId = instance.id,
                                        sessionId = id,
                                        limit = 50,
                                        before = cursor,
                                        identity = identity
                                    )
                                )
                            }
                        }
                    }
                    val page = result.getOrNull()
                    // Generation, identity, instance and session are all checked again after the
                    // fetch, and any change drops the page.
                    if (generationToken != generation.session || !settings.isCurrent(identity)) return@withLock
                    val currentInstance = state.value.instance
                    if (currentInstance == null || currentInstance.id != instance.id) return@withLock
                    if (state.value.session?.id != id) return@withLock
                    if (page == null) {
                        // page is null only when runCatching caught a failure, so the exception is
                        // present.
                        val error = result.exceptionOrNull()!!
                        updateState {
                            it.copy(
                                loadingOlder = false,
                                historyError = if (ReadRetryPolicy.transient(error)) "" else "\u66f4\u65e9\u5386\u53f2\u6682\u4e0d\u53ef\u8bfb\u53d6"
                            )
                        }
                        // The retry is keyed by "older" plus the generation and runs only while
                        // the generation and identity still match.
                        recoverRead(
                            "older",
                            generationToken.toString(),
                            error,
                            { generationToken == generation.session && settings.isCurrent(identity) }
                        ) {
                            loadOlder()
                        }
                        return@withLock
                    }
                    readRecovery.succeeded("older", generationToken.toString())
                    val rows = page.rows
                    // Page rows arrive newest-first; reverse them and drop ids already held.
                    val incoming = ArrayList<JSONObject>(rows.length())
                    // Rows [c, b, a] become incoming [a, b, c].
                    var k = rows.length() - 1
                    while (k >= 0) {
                        incoming.add(rows.getJSONObject(k))
                        k--
                    }
                    // A row's id comes from its "info" object when present, otherwise from the row
                    // itself; a missing id reads as "".
                    val have = rawMessages.map { it.optJSONObject("info") ?: it }.map { it.optString("id") }.toSet()
                    // The elvis binds before !in, so the resolved id is what gets tested.
                    val newOlder = incoming.filter { it.optJSONObject("info")?.optString("id") ?: it.optString("id") !in have }
                    // Older rows go in front, which keeps the list oldest-first.
                    val mergedQuick = newOlder + rawMessages
                    val projectedQuick = MessageProjector.project(JSONArray(mergedQuick))
                    withContext(Dispatchers.Main) {
                        updateState { s ->
                            s.copy(
                                rawMessages = mergedQuick,
                                messages = projectedQuick,
                                processing = false,
                                detailOpen = false,
                                canLoadOlderMessages = page.hasMore,
                                oldestCursor = page.nextCursor ?: s.oldestCursor,
                                loadingOlder = false,
                                historyUnreliable = false
                            )
                        }
                    }
                }
            } finally {
                // A reread requested while the history lock was held runs once it is released,
                // but only for the live generation while the chat is in the foreground.
                historyRereads.remove(generationToken)?.let { needed ->
                    if (generationToken == generation.session &&
                        inForeground &&
                        chatVisible
                    ) {
                        viewModelScope.launch(Dispatchers.IO) {
                            if (needed) loadOlder()
                        }
                    }
                }
            }
        }.also { olderJob = it }
    }
}
