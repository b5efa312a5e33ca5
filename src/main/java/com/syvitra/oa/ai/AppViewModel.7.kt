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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = Settings(application)
    private val pendingSendStore = PendingSendStore(application)
    private val generation = SessionSync.Generation()

    var state: MutableState<AppState> = mutableStateOf(AppState())
        private set

    private var olderJob: Job? = null
    private var historyJob: Job? = null
    private var expandedHistory = false
    private var inForeground = false
    private var historyMutex = Mutex()
    // Reread requests that arrived while a history load held the lock, keyed by session generation
    private val historyRereads = ConcurrentHashMap<Long, Boolean>()
    @Volatile
    private var chatVisible = true
    private var messageCursor: String? = null
    private var rawMessages: List<JSONObject> = emptyList()

    private val receiptCache: MutableMap<String, List<SendReceipt>> = mutableMapOf()
    private var historyFailures = 0
    @Volatile
    private var historyRetryAt = 0L

    fun selectSession(session: Session) {
        val id = state.value.instance?.id ?: -1
        settings.setEntrySession(id, session.id)
        // Reselecting the current session only refreshes its object and keeps messages and history
        // state.
        if (state.value.session?.id == session.id) {
            state.value = state.value.copy(session = session)
            return
        }
        // Bumped first so in-flight work for the previous session sees a stale generation and
        // discards its results.
        generation.bumpSession()
        olderJob?.cancel()
        historyFailures = 0
        historyRetryAt = 0L
        // A fresh lock lets this session's first load run even while the previous session's load
        // still holds the old one.
        historyMutex = Mutex()
        cancelArtifactDownload()
        val draft = settings.loadDraft(state.value.instance?.id ?: 0, session.id)
        // Receipts still submitting when the session was left can no longer be confirmed
        val receipts = (receiptCache[receiptKey(state.value.instance?.id ?: 0, session.id)] ?: emptyList())
            .map { receipt ->
                if (receipt.phase == "submitting") {
                    receipt.copy(
                        phase = "uncertain",
                        detail = "\u4e0a\u6b21\u63d0\u4ea4\u7ed3\u679c\u5f85\u786e\u8ba4\uff0c\u8bf7\u91cd\u65b0\u6838\u9a8c",
                    )
                } else {
                    receipt
                }
            }
        state.value = state.value.copy(
            session = session,
            messages = emptyList(),
            error = null,
            notice = null,
            commands = emptyList(),
            artifacts = emptyList(),
            sending = false,
            streamText = "",
            streamStatus = null,
            loadingHistory = true,
            historyError = "",
            hasOlder = false,
            lastSyncAt = 0L,
            loadingOlder = false,
            attentionAt = 0L,
            toolStates = emptyMap(),
            artifactsLoading = false,
            attentionLoading = false,
            commandsLoading = false,
            receipts = receipts,
            input = "",
            attachments = emptyList(),
            draft = draft,
        )
        messageCursor = null
        expandedHistory = false
        rawMessages = emptyList()
        historyJob?.cancel()
        stopPolling()
        previewHistory(id, session)
        loadCommands()
        loadArtifacts()
        loadAttention()
        val selectedGen = generation.session
        historyJob = viewModelScope.launch(Dispatchers.IO) {
            val snapshot = settings.snapshot()
            val instance = state.value.instance ?: return@launch
            val instanceId = instance.id
            val pending = pendingSendStore.read(snapshot.key, instanceId, session.id)
            withContext(Dispatchers.Main) {
                if (selectedGen == generation.session) {
                    state.value = state.value.copy(pendingSends = pending)
                }
            }
            // The pending read ran on IO, so the session may have changed in the meantime.
            if (selectedGen != generation.session) return@launch
            if (chatVisible) {
                loadHistory(true)
            }
        }
        startPolling()
    }

    internal suspend fun loadHistory(first: Boolean) {
        if (!chatVisible) return
        val gen = generation.session
        // Captured before locking because selectSession swaps in a fresh Mutex. Unlocking this
        // reference can never release a newer session's lock, and a new session's load never waits
        // on an old one.
        val mutex = historyMutex
        if (!mutex.tryLock()) {
            // Another load is running; it reruns once it finishes
            historyRereads.merge(gen, first) { a, b -> a || b }
            return
        }
        try {
            // Checked again under the lock so a load started for a previous session does nothing.
            if (gen == generation.session) {
                loadHistoryUnlocked(first)
            }
        } finally {
            mutex.unlock()
            val reread = historyRereads.remove(gen)
            // The rerun is dropped if the session changed, the app left the foreground or the chat
            // was hidden in the meantime.
            if (reread != null && gen == generation.session && inForeground && chatVisible) {
                viewModelScope.launch(Dispatchers.IO) {
                    loadHistory(reread)
                }
            }
        }
    }
}
