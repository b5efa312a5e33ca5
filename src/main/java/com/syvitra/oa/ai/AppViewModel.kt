package com.syvitra.oa.ai

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject

class AppViewModel(app: Application) : AndroidViewModel(app) {
    @Volatile private var artifactCall: Call? = null

    @Volatile private var artifactCancelled = false
    private var backfillAt = 0L
    private var backfillRunning = false
    private var completionClient: CompletionSync? = null
    private var expandedHistory = false
    private var externalUpdateCoordinator = false
    private var historyFailures = 0
    private var historyJob: Job? = null
    private var historyPreviewJob: Job? = null

    @Volatile
    private var historyRetryAt: Long = 0L
    private var inForeground = false
    private var lastHumanActivityAt = 0L
    private var lastUpdateCheckAt = 0L
    private var listStatusPending: Long? = null
    private var messageCursor: String? = null
    private var newModelScope: NewModelScope? = null
    private var notificationTarget: Pair<Int, String>? = null
    private var olderJob: Job? = null
    private var pollJob: Job? = null

    @Volatile
    private var queueControlEpoch: Long = 0L
    private var reconnectingIndependent: Job? = null
    private var restoringLogin: Job? = null
    private var signingOut = false

    @Volatile
    private var verifiedCatalog: Triple<String, Int, Map<String, Long>?>? = null
    private var verifyingSessionDeletion = false

    @Volatile
    private var chatVisible = true
    private val settings = Settings(app)
    private val api = Api(settings)
    private val sessionCreateReceipts = SessionCreateReceipt(app)
    val state = mutableStateOf(AppState(settings.baseUrl))
    private val transcriptCache = LocalHistoryCache(File(app.filesDir, "history-cache-v2"))
    private val catalogCache = LocalHistoryCache(File(app.filesDir, "session-catalog-cache-v1"))
    private val historyMutex = Mutex()
    private val historyRereads = ConcurrentHashMap<Long, Boolean>()
    private val artifactGate = RefreshGate()
    private val sessionListGate = RefreshGate()
    val artifactDownloadId = mutableStateOf<Int?>(null)
    val artifactDownloadBytes = mutableStateOf(0L)
    private var rawMessages: List<JSONObject> = emptyList()
    private val commandGate = RefreshGate()
    private val commandRereads = ConcurrentHashMap.newKeySet<Long>()
    internal val conversationPositions = ConversationPositionStore(prefs = app.getSharedPreferences("conversation-reading-positions-v1", Context.MODE_PRIVATE))
    private val receiptCache: MutableMap<String, List<SendReceipt>> = LinkedHashMap()
    private val pendingSendStore = PendingSendStore(File(app.filesDir, "pending-sends"))
    private val generation = SessionSync.Generation()
    private val readRecovery = ReadRecoveryScheduler(
        viewModelScope,
        { pending ->
            state.value = state.value.copy(syncing = pending)
        }
    )
    private val instancesGate = RefreshGate()

    init {
        // Legacy auth is migrated before any auth field below is read.
        settings.migrateLegacyAuth()
        // A pending independent identity without a session cookie is resumed instead of restoring the remembered login.
        if (DirectConnections.isAI(settings.baseUrl) && settings.pendingIndependentUid > 0 && settings.sessionCookie.isNullOrBlank()) {
            resumePendingIdentity()
        } else {
            val key = settings.sessionCookie
            // Restoring needs both a cookie and a CSRF token.
            if (!key.isNullOrBlank() && !settings.csrfToken.isBlank()) {
                state.value = state.value.copy(site = settings.baseUrl, userName = settings.lastUserName, loading = true)
                restoreRememberedLogin()
            }
        }
    }

    private val attachmentReads: MutableMap<Long, Int> = LinkedHashMap()
    private val statusObservationSequence = AtomicLong()
    private val listStatusGate = RefreshGate()
    private val pullStatusGate = RefreshGate()
    private val newSessionModelStore = NewSessionModelStore(getApplication<Application>())
    var newSessionModelState by mutableStateOf<NewSessionModelState?>(null)
    var creatingSession by mutableStateOf(false)
    var sessionDirectory by mutableStateOf(SessionDirectoryState())
    var transportEngine by mutableStateOf<List<TransportEngine>>(emptyList())
    var transportBridge by mutableStateOf<List<TransportBridge>>(emptyList())
    var nativeMcp by mutableStateOf<List<NativeMcpServer>?>(null)

    fun setChatVisible(visible: Boolean) {
        // Act only on visibility edges. Repeating the same value does nothing.
        val opening = visible && !chatVisible
        val closing = !visible && chatVisible
        chatVisible = visible
        if (closing) syncSessionListStatus()
        if (opening) {
            // Clear the retry delay so reopening the chat loads history at once.
            historyRetryAt = 0L
            viewModelScope.launch(Dispatchers.IO) {
                loadHistory(rawMessages.isEmpty())
            }
        }
    }

    /**
     * The epoch is part of the scope, so a new auth epoch invalidates the verified catalog even
     * when site and key are unchanged.
     */
    private fun catalogScope(owner: Settings.AuthSnapshot): String = "${owner.site}|${owner.key}|${owner.epoch}"

    /**
     * The transcript cache is keyed only by the data identity of the key, with no epoch.
     */
    private fun dataScope(owner: Settings.AuthSnapshot): String = DirectConnections.dataIdentity(owner.key)

    // Only a catalog revision verified for this login and still matching an authorized session row counts.
    private fun verifiedRevision(owner: Settings.AuthSnapshot, instance: Int, session: String): Long {
        // A verified catalog counts only when its scope (site, key and auth epoch) and its
        // instance both match, so a catalog from another login or instance yields no revision.
        val catalog = verifiedCatalog?.takeIf { it.first == catalogScope(owner) && it.second == instance }
        val revision = catalog?.third?.get(session)?.takeIf { revision ->
            revision > 0L && state.value.sessions.any {
                it.id == session && it.updatedAt == revision && isSessionDirectoryAuthorized(it)
            }
        }
        return revision ?: 0L
    }

    private fun previewHistory(instance: Int, session: Session) {
        // Only the latest selection's preview may land, so any earlier preview is cancelled first.
        historyPreviewJob?.cancel()
        val snapshot = settings.snapshot()
        val sessionGeneration = generation.session
        val verifiedRevision = verifiedRevision(snapshot, instance, session.id)
        historyPreviewJob = viewModelScope.launch(Dispatchers.IO) {
            // With no verified revision the cache is never read, since the entry could belong to a
            // different version of the session.
            if (verifiedRevision <= 0L) return@launch
            val cached = transcriptCache.read(dataScope(snapshot), instance, session.id, verifiedRevision) ?: return@launch
            // The read ran off the main thread, so drop it if the session generation moved or the
            // login changed meanwhile. Otherwise an old preview could replace the current
            // transcript.
            if (sessionGeneration != generation.session || !settings.isCurrent(snapshot)) return@launch
            rawMessages = cached.rows
        }
    }

    private fun persistHistory(
        owner: Settings.AuthSnapshot,
        instance: Int,
        session: String,
        messages: List<JSONObject>,
        cursor: String?
    ) {
        val verifiedRevision = verifiedRevision(owner, instance, session)
        // Cache writes need both a verified revision and a still-current owner, so a signed-out or
        // switched account never persists rows.
        if (verifiedRevision > 0L && settings.isCurrent(owner)) {
            val window = RecentConversation.trim(messages)
            // A failed cache write is swallowed. The in-memory history stays valid without it.
            runCatching {
                transcriptCache.write(
                    dataScope(owner),
                    instance,
                    session,
                    JSONArray(window.rows),
                    // A trimmed window pages older history from its head marker.
                    if (window.trimmed) "@history-head:" else cursor ?: "",
                    revision = verifiedRevision
                )
            }
        }
    }

    fun cancelArtifactDownload() {
        // The flag is set before cancelling, so it is raised even when no call is in flight.
        artifactCancelled = true
        artifactCall?.cancel()
    }

    private fun receiptKey(instance: Int, session: String) = "${historyIdentity()}|$instance|$session"

    private fun historyIdentity() = "${settings.baseUrl}|uid:${settings.userId}"

    private fun currentCompletionClient(): CompletionSync? {
        val id = state.value.instance?.id ?: return null
        val snapshot = settings.snapshot()
        // Without a session cookie there is no completion client.
        if (snapshot.cookie.isNullOrBlank()) return null
        // An existing client is reused only if it matches this snapshot and instance. Otherwise a
        // new one replaces it.
        completionClient?.let { if (it.matches(snapshot, id)) return it }
        // The instance generation is captured so that deliveries arriving after an instance switch
        // are ignored.
        val epoch = generation.instance
        val store = CompletionReadStore(
            getApplication<Application>(),
            "${snapshot.site}|${snapshot.key}|$id"
        )
        // A new client starts from the stored viewed marks and clears the latest marks and notice.
        state.value = state.value.copy(
            completionInstance = id,
            completionViewed = store.snapshot(),
            completionLatest = emptyMap(),
            completionNotice = ""
        )
        return CompletionSync(
            settings,
            snapshot,
            id,
            store,
            { method, body ->
                api.callAs(
                    snapshot,
                    method,
                    "/opencode-instances/$id/completion-state",
                    body,
                    15_000
                )
            },
            {
                // Here && binds tighter than ||. Commands count when queued or running, or when
                // done and not yet seen.
                state.value.commands.filter { it.status == "queued" || it.status == "running" || it.status == "done" && !it.finishedSeen }
                    .map { it.id.toString() }
            }) { fresh, error ->
            // Ignore completion deliveries that raced with instance/account lifecycle transitions.
            if (epoch == generation.instance && settings.isCurrent(snapshot)) {
                // Fresh watermarks are merged into the current ones rather than replacing them.
                state.value = state.value.copy(
                    completionInstance = id,
                    completionViewed = mergeCompletionWatermarks(
                        state.value.completionViewed,
                        fresh.viewed
                    ), completionLatest = mergeCompletionWatermarks(
                        state.value.completionLatest,
                        fresh.completed
                    ), completionNotice = error
                )
            }
        }.also { completionClient = it }
    }

    fun syncCompletionState() {
        // Completion state syncs only while in the foreground.
        if (!inForeground) return
        val client = currentCompletionClient() ?: return
        viewModelScope.launch {
            client.sync()
        }
    }

    fun markCompletionRead(session: String, id: Long) {
        // Reads are marked only for the session currently shown in a visible, foreground chat.
        if (!inForeground || !chatVisible || state.value.session?.id != session) return
        val entries = readableCompletionWatermarks(state.value, session, id).takeIf { it.isNotEmpty() } ?: return
        val client = currentCompletionClient() ?: return
        entries.forEach { (key, value) -> client.markRead(key, value) }
        viewModelScope.launch {
            client.flush()
        }
    }

}
