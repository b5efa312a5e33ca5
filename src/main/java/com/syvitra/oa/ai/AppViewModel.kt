/*
 * Holds the whole screen state as one Compose-observed AppState and drives login, instance and
 * session selection, history paging, the command queue, sends, artifacts and app updates. Most
 * actions follow one pattern: capture the account, instance or session generation and an auth
 * snapshot on the calling thread, run the request on Dispatchers.IO, then apply the result only if
 * the generation and identity still match. updateState repeats that check on the main thread, so a
 * result that returns after a switch is dropped. RefreshGate objects keyed by generation limit
 * concurrent loads, and reread sets or maps record requests that arrive meanwhile so the load runs
 * once more afterwards. selectInstance and selectSession bump generations and clear cached rows
 * before starting loads, and startPolling runs the periodic history, chat, status and update
 * checks while the app is in the foreground.
 */
package com.syvitra.oa.ai

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject

/**
 * The AndroidViewModel base supplies getApplication, which is used for caches, preferences,
 * notifications and the update installer; viewModelScope bounds every coroutine launched here.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    @Volatile internal var artifactCall: Call? = null

    /**
     * Set before the call is cancelled, so the download's failure branch can report a cancellation
     * notice instead of the network error that the cancelled call raises.
     */
    @Volatile internal var artifactCancelled = false
    /**
     * Wall-clock milliseconds of the last backfill start; it is set before the request runs, so a
     * failed backfill still blocks another attempt for 60 seconds.
     */
    private var backfillAt = 0L
    /**
     * Single-flight flag for backfillArtifacts; it is cleared in that coroutine's finally block,
     * so even a failed backfill releases it.
     */
    internal var backfillRunning = false
    /**
     * Cached completion client, reused while it matches the current auth snapshot and instance id;
     * it is replaced when either changes.
     */
    private var completionClient: CompletionSync? = null
    internal var expandedHistory = false
    /**
     * When true, silent update checks return at once, so only an explicit (non-silent) checkUpdate
     * call reaches the server.
     */
    private var externalUpdateCoordinator = false
    fun setExternalUpdateCoordinator(value: Boolean) { externalUpdateCoordinator = value }
    /**
     * Reset to 0 whenever a different session is selected.
     */
    internal var historyFailures = 0
    /**
     * Job that loads pending sends and the first history page for the selected session; cancelled
     * on instance change, session change and trash.
     */
    private var historyJob: Job? = null
    internal var historyPreviewJob: Job? = null

    /**
     * Wall-clock time before which the poll loop does not start a history load; writing 0 lets the
     * next poll round load at once.
     */
    @Volatile
    internal var historyRetryAt: Long = 0L
    /** True while the app's activity is in the foreground. */
    internal var inForeground = false
    /**
     * elapsedRealtime of the last rememberDevice call, a monotonic clock that wall-clock changes
     * cannot move backwards.
     */
    private var lastHumanActivityAt = 0L
    /**
     * Wall-clock time of the last update check, used both for the 30-minute silent throttle and
     * for the poll loop's hourly-style check.
     */
    private var lastUpdateCheckAt = 0L
    /**
     * Instance generation of a list status sync that was refused because another sync held
     * listStatusGate; the finally block of the running sync passes it on.
     */
    internal var listStatusPending: Long? = null
    internal var messageCursor: String? = null
    /**
     * Scope of the open new-session model menu; results of readNewSessionModels are applied only
     * while this field still holds the same object.
     */
    private var newModelScope: NewModelScope? = null
    /**
     * Instance id and session id from the last opened notification; loadInstances prefers this
     * instance over the current or last used one.
     */
    internal var notificationTarget: Pair<Int, String>? = null
    private var olderJob: Job? = null
    private var pollJob: Job? = null

    // Queue-control snapshot epoch; command observations default to it.
    @Volatile
    internal var queueControlEpoch: Long = 0L
    /**
     * Job of a pending independent-identity resume; resumePendingIdentity returns early while it
     * is active, and resumeAppIdentity cancels it.
     */
    internal var reconnectingIndependent: Job? = null
    /**
     * Job of the remembered-login restore; restoreRememberedLogin returns early while it is
     * active.
     */
    internal var restoringLogin: Job? = null
    /**
     * Set only for direct AI sites while the logout request is awaited; a second logout call
     * returns early.
     */
    internal var signingOut = false

    /**
     * Catalog scope string, instance id and a map of session id to verified revision;
     * verifiedRevision reads it from IO coroutines, and loadSessions and selectInstance clear it.
     */
    @Volatile
    internal var verifiedCatalog: Triple<String, Int, Map<String, Long>?>? = null
    internal var verifyingSessionDeletion = false

    /**
     * Read by IO coroutines (loadHistory, the poll loop) while the UI thread writes it through
     * setChatVisible.
     */
    @Volatile
    internal var chatVisible = true
    /**
     * Settings, the Api built on them and the session-create receipts share one persisted store of
     * base URL, cookies and identity.
     */
    internal val settings = Settings(app)
    internal val api = Api(settings)
    internal val sessionCreateReceipts = SessionCreateReceipt(app)
    /**
     * The single state object the UI observes; every change replaces it with a copy, so readers
     * never see a partly updated AppState.
     */
    val state = mutableStateOf(AppState(settings.baseUrl))
    /**
     * Transcript and catalog caches live in separate directories under filesDir, so clearing one
     * never touches the other.
     */
    internal val transcriptCache = LocalHistoryCache(File(app.filesDir, "history-cache-v2"))
    internal val catalogCache = LocalHistoryCache(File(app.filesDir, "session-catalog-cache-v1"))
    /**
     * Replaced with a fresh Mutex on each session switch, so a new session's history load never
     * waits behind a load of the previous session that still holds the old lock.
     */
    private var historyMutex = Mutex()
    // Reread requests that arrived while a history load held the lock, keyed by session generation
    private val historyRereads = ConcurrentHashMap<Long, Boolean>()
    /**
     * Limits artifact list reads to one per session generation at a time; a refused call is
     * dropped rather than queued.
     */
    private val artifactGate = RefreshGate()
    internal val sessionListGate = RefreshGate()
    val artifactDownloadId = mutableStateOf<Int?>(null)
    val artifactDownloadBytes = mutableStateOf(0L)
    /**
     * Raw history rows, oldest first, behind state.messages; always replaced as a whole list,
     * never mutated in place.
     */
    internal var rawMessages: List<JSONObject> = emptyList()
    private val commandGate = RefreshGate()
    /**
     * Session generations whose loadCommands call was refused by commandGate; the running load
     * rereads once when it finishes.
     */
    private val commandRereads = ConcurrentHashMap.newKeySet<Long>()
    internal val conversationPositions = ConversationPositionStore(prefs = app.getSharedPreferences("conversation-reading-positions-v1", Context.MODE_PRIVATE))
    /**
     * In-memory send receipts per receiptKey, so receipts survive switching away from a session
     * and back within this process.
     */
    internal val receiptCache: MutableMap<String, List<SendReceipt>> = LinkedHashMap()
    /**
     * Persisted pending sends under filesDir; selectSession merges them back into the receipts
     * shown for a session.
     */
    internal val pendingSendStore = PendingSendStore(File(app.filesDir, "pending-sends"))
    /**
     * Account, instance and session counters; bumping one makes every result captured under the
     * old value get dropped.
     */
    internal val generation = SessionSync.Generation()
    /**
     * Retries failed reads; its callback publishes the set of pending recoveries into
     * state.recoveringReads for the UI.
     */
    internal val readRecovery = ReadRecoveryScheduler(
        viewModelScope,
        { pending ->
            state.value = state.value.copy(recoveringReads = pending)
        }
    )
    /**
     * Limits instance list reads to one per account generation at a time.
     */
    private val instancesGate = RefreshGate()

    /**
     * Migration runs first because the checks that follow read sessionCookie and csrfToken in
     * their migrated form.
     */
    init {
        settings.migrateLegacyAuth()
        // A pending independent identity without a session cookie is resumed instead of restoring the remembered login.
        if (DirectConnections.isAI(settings.baseUrl) && settings.pendingIndependentUid > 0 && settings.sessionCookie.isNullOrBlank()) {
            // A direct AI site with a pending independent uid and no cookie resumes that identity
            // instead of restoring a login.
            resumePendingIdentity()
        } else {
            // A remembered login is restored only when both the session cookie and the CSRF token
            // are present.
            val key = settings.sessionCookie
            if (!key.isNullOrBlank() && !settings.csrfToken.isBlank()) {
                // busy is set at once so the UI shows loading while restoreRememberedLogin's
                // request runs.
                state.value = state.value.copy(baseUrl = settings.baseUrl, userName = settings.lastUserName, busy = true)
                restoreRememberedLogin()
            }
        }
    }

    // Number of attachments still being read, keyed by session generation.
    internal val attachmentReads: MutableMap<Long, Int> = LinkedHashMap()
    // Orders status observations so that older results never overwrite newer ones.
    internal val statusObservationSequence = AtomicLong()
    /**
     * Separate gates keep the list status sync (syncSessionListStatus) and the pulled status in
     * refreshSessions from blocking each other.
     */
    private val listStatusGate = RefreshGate()
    private val pullStatusGate = RefreshGate()
    /**
     * Stores the model last chosen for new sessions per identity and instance; quickCreateSession
     * reads it and createWithSelectedModel writes it.
     */
    private val newSessionModelStore = NewSessionModelStore(getApplication<Application>())
    /**
     * Compose-observed so the menu recomposes, but callers read it only through
     * currentNewSessionModelState, which checks scope and identity.
     */
    private var newSessionModelState by mutableStateOf<ModelSwitchState?>(null)
    /**
     * Writable only inside this module; createSession sets it so a second create returns at once.
     */
    var creatingSession by mutableStateOf(false)
        internal set
    var sessionDirectory by mutableStateOf(SessionDirectoryState())
    /**
     * These three properties delegate to MutableState cells, so assigning a new list or status
     * recomposes any observer.
     */
    var transportEngine: List<TransportSample>
        get() = transportEngineCell.value
        internal set(value) { transportEngineCell.value = value }
    var transportBridge: List<TransportSample>
        get() = transportBridgeCell.value
        internal set(value) { transportBridgeCell.value = value }
    var nativeMcp: NativeMcpStatus
        get() = nativeMcpCell.value
        internal set(value) { nativeMcpCell.value = value }

    fun setChatVisible(visible: Boolean) {
        // Only a change of visibility counts: opening is false to true, closing is true to false,
        // and repeating the same value does nothing.
        val opening = visible && !chatVisible
        val closing = !visible && chatVisible
        chatVisible = visible
        // Status sync runs only while the chat is hidden, so closing the chat starts one at once
        // instead of waiting for the poll loop.
        if (closing) syncSessionListStatus()
        if (opening) {
            // Clearing the retry delay lets the poll loop load history in its next round as well.
            historyRetryAt = 0L
            viewModelScope.launch(Dispatchers.IO) {
                // first is true only when no rows are held, so an empty screen gets a fresh first
                // load and a filled one merges.
                loadHistory(rawMessages.isEmpty())
            }
        }
    }

    /**
     * Includes the auth epoch, so a catalog verified under an earlier epoch of the same site and
     * key never matches.
     */
    internal fun catalogScope(owner: Settings.AuthSnapshot): String = "${owner.site}|${owner.key}|${owner.epoch}"

    /**
     * Cache entries are keyed by data identity rather than the catalog scope, so they outlive
     * epoch changes of the same identity.
     */
    internal fun dataScope(owner: Settings.AuthSnapshot): String = DirectConnections.dataIdentity(owner.key)

    // Only a catalog revision verified for this login and still matching an authorized session row counts.
    private fun verifiedRevision(owner: Settings.AuthSnapshot, instance: Int, session: String): Long {
        // The catalog counts only if it was verified for this exact login scope and instance id.
        val catalog = verifiedCatalog?.takeIf { it.first == catalogScope(owner) && it.second == instance }
        // Worked example: a catalog mapping session "a" to 42 returns 42 only if a row "a" with
        // updatedAt 42 is authorized; a row with updatedAt 43, a missing row or a stored 0 gives
        // 0.
        val revision = catalog?.third?.get(session)?.takeIf { revision ->
            revision > 0L && state.value.sessions.any {
                it.id == session && it.updatedAt == revision && isSessionDirectoryAuthorized(it)
            }
        }
        return revision ?: 0L
    }

    private fun previewHistory(instance: Int, session: Session) {
        // Only one preview runs at a time; starting a new one cancels the previous.
        historyPreviewJob?.cancel()
        // Snapshot, session generation and revision are captured on the calling thread so the
        // preview works against the state at the moment of selection.
        val snapshot = settings.snapshot()
        val sessionGeneration = generation.session
        val verifiedRevision = verifiedRevision(snapshot, instance, session.id)
        historyPreviewJob = viewModelScope.launch(Dispatchers.IO) {
            // The local transcript needs a verified revision, since the entry could belong to a
            // different version of the session; otherwise the server's history cache is read.
            AppViewModelPreviewHistory(verifiedRevision, this@AppViewModel, snapshot, instance, session, sessionGeneration).run()
        }
    }

    private fun persistHistory(
        owner: Settings.AuthSnapshot,
        instance: Int,
        session: String,
        messages: List<JSONObject>,
        cursor: String?
    ) {
        // The transcript is written only when its revision is verified and the login captured at
        // the start is still current; otherwise nothing is cached.
        val verifiedRevision = verifiedRevision(owner, instance, session)
        if (verifiedRevision > 0L && settings.isCurrent(owner)) {
            // Only the recent window is cached; when it was trimmed, the cursor stored is the head
            // marker rather than the engine cursor.
            val window = RecentConversation.trim(messages)
            // Cache write failures are swallowed, so a full disk or I/O error never breaks history
            // loading.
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
        // The flag is set before cancel so the download's failure path sees it and reports a
        // cancellation.
        artifactCancelled = true
        artifactCall?.cancel()
    }

    /**
     * Scoped by base URL and user id as well, so two accounts never share receipts for the same
     * instance and session ids.
     */
    internal fun receiptKey(instance: Int, session: String) = "${historyIdentity()}|$instance|$session"

    private fun historyIdentity() = "${settings.baseUrl}|uid:${settings.userId}"

    private fun currentCompletionClient(): CompletionSync? {
        // Returns null when no instance is open or the login has no cookie, so callers skip
        // completion sync entirely.
        val id = state.value.instance?.id ?: return null
        val snapshot = settings.snapshot()
        if (snapshot.cookie.isNullOrBlank()) return null
        // Reuse the cached client while it still matches the snapshot and instance.
        completionClient?.let { if (it.matches(snapshot, id)) return it }
        // Captured so deliveries after an instance switch can be recognized and ignored.
        val epoch = generation.instance
        // The read store is keyed by site, key and instance id, so read marks of different logins
        // or instances stay apart.
        val store = CompletionReadStore(
            getApplication<Application>(),
            "${snapshot.site}|${snapshot.key}|$id"
        )
        // A new client resets the shown completion data: viewed marks come from the store, latest
        // marks start empty and the error is cleared.
        state.value = state.value.copy(
            completionInstanceId = id,
            completionViewed = store.snapshot(),
            completionLatest = emptyMap(),
            completionSyncError = ""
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
                // && binds tighter than ||, so a command is watched if it is queued, running, or
                // done and not yet seen; a done command already seen is left out.
                state.value.commands.filter { it.status == "queued" || it.status == "running" || it.status == "done" && !it.finishedSeen }
                    .map { it.id.toString() }
            }) { fresh, error ->
            // Ignore completion deliveries that raced with instance/account lifecycle transitions.
            if (epoch == generation.instance && settings.isCurrent(snapshot)) {
                // Incoming watermarks are merged into the shown ones rather than replacing them.
                state.value = state.value.copy(
                    completionInstanceId = id,
                    completionViewed = mergeCompletionWatermarks(
                        state.value.completionViewed,
                        fresh.viewed
                    ), completionLatest = mergeCompletionWatermarks(
                        state.value.completionLatest,
                        fresh.completed
                    ), completionSyncError = error
                )
            }
        }.also { completionClient = it }
    }

    fun syncCompletionState() {
        // Completion sync only runs in the foreground.
        if (!inForeground) return
        val client = currentCompletionClient() ?: return
        viewModelScope.launch {
            client.sync()
        }
    }

    fun markCompletionRead(session: String, id: Long) {
        // A read mark is sent only when the app is in the foreground, the chat is visible and the
        // given session is the open one.
        if (!inForeground || !chatVisible || state.value.session?.id != session) return
        // Nothing is sent when the session has no readable watermarks up to this id.
        val entries = state.value.readableCompletionWatermarks(session, id).takeIf { it.isNotEmpty() } ?: return
        val client = currentCompletionClient() ?: return
        // Read marks are queued on the client first; the launched sync then delivers them.
        entries.forEach { (key, value) -> client.markRead(key, value) }
        viewModelScope.launch {
            client.sync()
        }
    }

    /**
     * The companion holds the attachment limit and readHistoryPage, which reads one engine page of
     * 50 rows at the cursor held in the Ref, cast to a nullable String.
     */
    companion object {
        /**
         * 100 MiB, that is 104,857,600 bytes, applied both to a single attachment and to the sum
         * of all attachments in the composer.
         */
        const val MAX_ATTACHMENT_TOTAL_BYTES = 100L * 1024 * 1024

        /**
         * One page of the history walk in loadHistoryUnlocked, read at the walk's current cursor
         * (HistoryPageRead holds these values).
         */
        @JvmStatic
        fun readHistoryPage(model: AppViewModel, instanceId: Int, sessionId: String, cursor: Ref.ObjectRef<*>, recent: Boolean, identity: Settings.AuthSnapshot): HistoryPage =
            HistoryPage.from(model.api.engineMessages(instanceId, sessionId, 50, cursor.element as String?, recent, identity))
    }

    fun openNotification(instanceId: Int, sessionId: String, identityKey: String) {
        // Invalid ids and notifications for a different data identity are ignored.
        if (instanceId <= 0 || sessionId.isBlank() ||
            DirectConnections.dataIdentity(settings.snapshot().key) != DirectConnections.dataIdentity(identityKey)
        ) return
        // The target and last instance are stored before the login check, so a later instance load
        // after login still opens the notified instance.
        notificationTarget = instanceId to sessionId
        settings.lastInstanceId = instanceId
        if (!state.value.loggedIn) return
        val instance = state.value.instances.firstOrNull { it.id == instanceId }
        // An instance that is known but not selected is selected; one not yet in the list triggers
        // an instance reload; the already open instance only reloads its sessions.
        if (instance == null || state.value.instance?.id != instanceId) {
            instance?.let { selectInstance(it) } ?: loadInstances()
        } else loadSessions()
    }

    fun consumeChatNavigation() {
    // openChatSession is a one-shot navigation request; the UI clears it once it has navigated.
    state.value = state.value.copy(
        openChatSession = null
    )
    }

    internal suspend fun updateState(block: (AppState) -> AppState) {
        // The generation is copied on the calling thread before switching to Main, so a bump in
        // between makes the comparison fail.
        val generation = generation.copy()
        withContext(Dispatchers.Main) {
            // When any counter moved, the block is not run at all, so the update is silently
            // dropped.
            if (generation == this@AppViewModel.generation) state.value = block(state.value)
        }
    }

    internal fun recoverRead(
        lane: String,
        token: String,
        error: Throwable,
        eligible: () -> Boolean,
        action: () -> Unit
    ) = readRecovery.failed(lane, token, error, { inForeground && eligible() }, action)

    internal fun resumePendingIdentity() {
        // Single-flight: an active resume, no pending uid or an existing cookie ends the call
        // early.
        if (reconnectingIndependent?.isActive == true || settings.pendingIndependentUid <= 0) return
        if (!settings.sessionCookie.isNullOrBlank()) return
        // The account generation is captured so resumePendingIdentityResult can drop the result if
        // the account changed meanwhile.
        val account = generation.account
        val uid = settings.pendingIndependentUid
        // Clears the error and shows a notice that drafts and unconfirmed submissions are kept and
        // not resent.
        state.value = state.value.copy(
            error = "",
            notice = "正在续接独立AI身份；原草稿和未确认提交保留，不会重发"
        )
        reconnectingIndependent = viewModelScope.launch(Dispatchers.IO) {
            // The coroutine's own Job is passed on so the result handler can tell whether it
            // belongs to the current resume.
            val job = coroutineContext[Job]
            val result = runCatching { api.resumeIndependentConnection() }
            withContext(Dispatchers.Main) {
                // The Job is never null inside a launched coroutine, which is why the non-null
                // assertion holds.
                resumePendingIdentityResult(job!!, account, result, uid)
            }
        }
    }

    fun resumeAppIdentity() {
        // Bumping the account first makes any result of the restores cancelled below stale, even
        // if it already finished.
        generation.bumpAccount()
        restoringLogin?.cancel()
        restoringLogin = null
        reconnectingIndependent?.cancel()
        reconnectingIndependent = null
        // Without both cookie and CSRF token the state is reset and the pending identity route is
        // tried instead.
        if (settings.sessionCookie.isNullOrBlank() || settings.csrfToken.isBlank()) {
        state.value = AppState(settings.baseUrl)
            resumePendingIdentity(); return
        }
        // With credentials the UI is shown as logged in at once, before the restore confirms the
        // account.
        state.value = state.value.copy(
            userName = settings.lastUserName,
            loggedIn = true,
            error = ""
        )
        restoreRememberedLogin()
    }

    fun resumeUnifiedLogin() {
        // Returns without touching state unless both cookie and CSRF token are present.
        if (settings.sessionCookie.isNullOrBlank() || settings.csrfToken.isBlank()) return
        generation.bumpAccount()
        restoringLogin?.cancel()
        restoringLogin = null
        // Unlike resumeAppIdentity, the whole state is replaced, so no instance, session or
        // message of the previous account survives.
        state.value = AppState(
            baseUrl = settings.baseUrl,
            loggedIn = true,
            userName = settings.lastUserName
        )
        restoreRememberedLogin()
    }

    internal fun restoreRememberedLogin() {
        // Single-flight: an active restore is left to finish.
        if (restoringLogin?.isActive == true) return
        val snapshot = settings.snapshot()
        if (snapshot.cookie.isNullOrBlank() || snapshot.csrf.isBlank()) return
        // Captured before launch so the result handler can drop the outcome when a login or logout
        // happened meanwhile.
        val account = generation.account
        restoringLogin = viewModelScope.launch(Dispatchers.IO) {
            val job = coroutineContext[Job]
            // The account read comes first; rememberDevice runs only for sites that are not direct
            // AI, and its failure fails the whole restore.
            val result = runCatching {
                api.me().also {
                    if (!DirectConnections.isAI(snapshot.site)) api.rememberDevice()
                }
            }
            withContext(Dispatchers.Main) {
                restoreRememberedLoginResult(job!!, account, result, snapshot)
            }
        }
    }

    fun setBaseUrl(value: String) {
        // The comparison uses the value read back from settings after assignment.
        val previous = settings.baseUrl
        settings.baseUrl = value
        // A real change clears notifications and the notification target, bumps the account and
        // resets the state, so nothing of the old server stays.
        if (previous != settings.baseUrl) {
            NativeNotifications.clear(getApplication())
            notificationTarget = null
            generation.bumpAccount()
            stopPolling()
        state.value = AppState(baseUrl = settings.baseUrl)
        }
    }

    fun setDraft(value: String) {
        // Drafts are saved per instance and session; without an open session nothing is saved.
        val instance = state.value.instance?.id ?: return
        val session = state.value.session?.id ?: return
        settings.saveDraft(instance, session, value)
        state.value = state.value.copy(draft = value)
    }

    /**
     * Wraps a single uri; the supplied reader ignores the uri it is passed and reads the captured
     * one.
     */
    internal fun importAttachment(uri: Uri, read: () -> PendingAttachment = {
        Attachments.fromUri(getApplication(), uri)
    }) = importAttachments(listOf(uri)) { read() }

    internal fun importAttachments(uris: List<Uri>, read: (Uri) -> PendingAttachment = { uri ->
        Attachments.fromUri(getApplication(), uri)
    }) {
        // Duplicate uris are read once; an empty list returns before the read counter changes.
        val unique = uris.distinct()
        if (unique.isEmpty()) return
        val snapshot = settings.snapshot()
        val session = generation.session
        // The count is kept per session generation; send refuses while it is above zero for the
        // current session.
        attachmentReads[session] = (attachmentReads[session] ?: 0) + 1
        // The error is cleared and a reading notice shown while the import runs.
        state.value = state.value.copy(error = "", notice = "正在读取附件…")
        viewModelScope.launch {
            AppViewModelImportAttachments(unique, this@AppViewModel, session, snapshot, read)()
        }
    }

    fun addAttachment(attachment: PendingAttachment) {
        // A single attachment over the limit is rejected and its local file released unless
        // something else still uses it.
        if (attachment.originalSize > MAX_ATTACHMENT_TOTAL_BYTES) {
            state.value = state.value.copy(error = "单个附件超过 100MiB 上限")
            releaseUnusedAttachment(attachment)
            return
        }
        // Worked example: 60 MiB already attached plus a 50 MiB file gives 110 MiB, over the 100
        // MiB limit, so the new file is rejected and released.
        val total = state.value.attachments.sumOf { it.originalSize } + attachment.originalSize
        if (total > MAX_ATTACHMENT_TOTAL_BYTES) {
            state.value = state.value.copy(error = "附件总大小超过 100MiB 上限")
            releaseUnusedAttachment(attachment)
            return
        }
        state.value = state.value.copy(
            attachments = state.value.attachments + attachment,
            error = ""
        )
    }

    fun removeAttachment(index: Int) {
        // An index out of range yields null, the filter keeps every item, and nothing is released.
        val attachment = state.value.attachments.getOrNull(index)
        // The list is updated before the release check, so the removed item no longer counts as a
        // user of its file.
        state.value = state.value.copy(attachments = state.value.attachments.filterIndexed { itemIndex, _ -> itemIndex != index })
        attachment?.let(::releaseUnusedAttachment)
    }

    // The local file is only released once no pending attachment or send receipt refers to it.
    private fun releaseUnusedAttachment(attachment: PendingAttachment) {
        // Attachments without a local file have nothing to delete.
        val localFile = attachment.localFile ?: return
        // The same file can back another attachment or a send receipt; deleting it then would
        // break that send or retry.
        if (state.value.attachments.any { it.localFile == localFile }) return
        if (state.value.sendReceipts.any { receipt -> receipt.files.any { it.localFile == localFile } }) return
        viewModelScope.launch(Dispatchers.IO) {
            // Deletion runs on IO and its failure is ignored.
            runCatching { File(localFile).delete() }
        }
    }

    fun clearMessage() {
        state.value = state.value.copy(error = "", notice = "")
    }

    fun login(email: String, password: String, baseUrl: String) {
        // Base URL is stored before the account bump, so the attempt runs against the new server.
        settings.baseUrl = baseUrl
        // Bumping first makes any earlier login attempt's result stale.
        generation.bumpAccount()
        val accountGeneration = generation.account
        state.value = state.value.copy(
            baseUrl = settings.baseUrl,
            busy = true,
            error = "",
        )
        viewModelScope.launch(Dispatchers.IO) {
            // A superseded result is dropped, so it cannot clear the newer attempt's loading flag
            // or show a stale error; instances load only after the state shows the user logged in.
            loginBlock(accountGeneration, email, password)
        }
    }

    fun startWeComLogin(context: Context) {
        // The authorization flow needs an Activity; any other Context shows an error instead.
        val activity = context as? Activity
        if (activity == null) {
            state.value = state.value.copy(error = "当前页面无法发起企业微信授权")
            return
        }
        // busy stays set until the callback reports authorization, cancellation or failure.
        state.value = state.value.copy(busy = true, error = "")
        WeComLogin.authorize(activity) { result ->
            when (result) {
                is WeComLogin.Result.Authorized -> loginWithWeComCode(result.code)
                // Cancellation clears busy and shows a notice rather than an error.
                WeComLogin.Result.Cancelled -> {
                    state.value = state.value.copy(busy = false, notice = "已取消企业微信授权")
                }
                is WeComLogin.Result.Failed -> {
                    state.value = state.value.copy(busy = false, error = result.message)
                }
            }
        }
    }

    private fun loginWithWeComCode(code: String) {
        // Each code login bumps the account, so of two overlapping attempts only the later one
        // applies.
        generation.bumpAccount()
        val accountGeneration = generation.account
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                api.loginWithWeComCode(code)
            }.onSuccess {
                // A newer login attempt has taken over; drop this result.
                if (accountGeneration != generation.account) return@launch
                updateState {
                    it.copy(
                        userName = settings.lastUserName,
                        loggedIn = true,
                        busy = false,
                        notice = "企业微信登录成功",
                    )
                }
                // Instances load only after the logged-in state has been applied.
                loadInstances()
            }.onFailure { err ->
                if (accountGeneration != generation.account) return@launch
                // The failure message from the server is shown when present, otherwise a retry
                // prompt.
                updateState {
                    it.copy(
                        busy = false,
                        error = err.message ?: "企业微信登录失败，请重试",
                    )
                }
            }
        }
    }

    fun loginWithTicket(ticket: String) {
        // Same guard as the code login: the bump makes any earlier attempt's result stale.
        generation.bumpAccount()
        val accountGeneration = generation.account
        viewModelScope.launch(Dispatchers.IO) {
            // busy is set through updateState inside the coroutine, so it too is dropped if the
            // account changed before it runs.
            updateState { it.copy(busy = true, error = "") }
            runCatching {
                api.loginWithWeComTicket(ticket)
            }.onSuccess {
                // A newer login attempt has taken over; drop this result.
                if (accountGeneration != generation.account) return@launch
                updateState {
                    it.copy(
                        userName = settings.lastUserName,
                        loggedIn = true,
                        busy = false,
                        notice = "企业微信登录成功",
                    )
                }
                loadInstances()
            }.onFailure { err ->
                if (accountGeneration != generation.account) return@launch
                updateState {
                    it.copy(
                        busy = false,
                        error = err.message ?: "企业微信登录失败，请重新授权",
                    )
                }
            }
        }
    }

    fun checkUpdate(silent: Boolean) {
        // An external update coordinator suppresses only silent checks.
        if (silent && externalUpdateCoordinator) return
        // No check while one is running or an update is downloading.
        if (state.value.checkingUpdate || state.value.downloading) return
        // Worked example: a silent check 10 minutes after the last one returns; after 30 minutes
        // (1,800,000 ms) it proceeds. Manual checks ignore the throttle but still reset the timer.
        if (silent && System.currentTimeMillis() - lastUpdateCheckAt < 30 * 60 * 1000) return
        lastUpdateCheckAt = System.currentTimeMillis()
        // Set synchronously, so a second call made before the coroutine starts returns at the
        // check above.
        state.value = state.value.copy(checkingUpdate = true)
        // The server is captured so a result arriving after a server switch is dropped.
        val base = settings.baseUrl
        viewModelScope.launch {
            // A silent check keeps any existing error; a manual check clears it.
            updateState { it.copy(checkingUpdate = true, error = if (silent) it.error else "") }
            runCatching {
                withContext(Dispatchers.IO) { loadReleaseInfo() }
            }
                .onSuccess { info ->
                    // Drop the result if the server was switched meanwhile.
                    if (base != settings.baseUrl) return@onSuccess
                    // For a manual check with no newer version, a notice reports that the app is
                    // current; a silent check leaves the notice untouched.
                    if (!info.newer) {
                        updateState { it.copy(checkingUpdate = false,
                            notice = if (silent) it.notice else "已是最新版本 1.39.0") }
                    } else {
                        // A newer version opens the update dialog and clears any file waiting for
                        // install, so the new version's download replaces it.
                        updateState {
                            it.copy(
                                checkingUpdate = false,
                                update = info,
                                showUpdateDialog = true,
                                pendingInstall = null,
                                notice = "发现新版本 ${info.versionName}"
                            )
                        }
                    }
                }
                .onFailure { error ->
                    if (base != settings.baseUrl) return@onFailure
                    // Silent failures keep the previous error, so background checks never show
                    // one.
                    updateState { it.copy(
                        checkingUpdate = false,
                        error = if (silent) it.error else error.message ?: "检查更新失败"
                    ) }
                }
        }
    }

    fun installUpdate(file: File) {
        // Reopens the dialog with the downloaded file so the user can start the install from it.
        state.value = state.value.copy(
                showUpdateDialog = true,
                pendingInstall = file
            )

    }

    fun applyUpdate(context: Context) {
        // Nothing happens without a downloaded file waiting for install.
        val file = state.value.pendingInstall ?: return
        // Without permission to install packages, the system settings page for this app is opened
        // instead of the installer.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val intent = Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val opened = runCatching {
                context.startActivity(intent)
            }.isSuccess
            // Whether the settings page opened decides between a notice asking the user to allow
            // installs and an error.
            state.value = if (opened) {
                state.value.copy(
                    notice = "请允许云帆助手安装应用，然后返回再次点击安装"
                )
            } else {
                state.value.copy(
                    error = "无法打开安装权限设置"
                )
            }
            return
        }
        // Starting the installer can fail; the failure becomes an error pointing the user to the
        // system setting.
        runCatching {
            context.startActivity(Updater.installIntent(context, file))
        }.onFailure {
            state.value = state.value.copy(
                error = "无法拉起安装界面，请在系统设置里允许安装未知来源应用"
            )
        }
    }

    fun dismissUpdate() {
        val update = state.value.update
        // A mandatory update cannot be dismissed, so the dialog stays.
        if (update?.mandatory == true) return
        state.value = state.value.copy(
            showUpdateDialog = false,
            pendingInstall = null
        )
    }

    internal fun finishLogoutUi() {
        // Polling and read recovery stop before the account bump and state reset, so no running
        // loop writes into the cleared state.
        stopPolling()
        readRecovery.clear()
        historyPreviewJob?.cancel()
        // The bump makes every in-flight result of the old account stale.
        generation.bumpAccount()
        rawMessages = emptyList()
        messageCursor = null
        expandedHistory = false
        NativeNotifications.clear(getApplication())
        notificationTarget = null
        // Receipts are held only in memory here; the pending-send files on disk are not touched.
        receiptCache.clear()
        // The state is replaced by a fresh AppState that keeps only the base URL.
        state.value = AppState(
            baseUrl = settings.baseUrl
        )
    }

    fun logout() {
        if (signingOut) return
        // Direct AI sites wait for the revoke request before the UI is cleared; other sites clear
        // the UI at once and revoke in the background.
        val waitForDirectRevoke = DirectConnections.isAI(settings.baseUrl)
        val accountGeneration = generation.account
        stopPolling()
        // The logout payload is prepared on the calling thread before any state is reset.
        val payload = api.prepareLogout()
        if (!waitForDirectRevoke) {
            finishLogoutUi()
            viewModelScope.launch(Dispatchers.IO) {
                logoutBlock(payload)
            }
            return
        }
        // For direct AI sites the flag and busy state block repeated logouts while the request
        // runs, and the captured account generation goes to the request handler.
        signingOut = true
        state.value = state.value.copy(
            error = "",
            busy = true
        )
        viewModelScope.launch(Dispatchers.IO) {
            logoutRequestBlock(payload, accountGeneration)
        }
    }

    fun recordHumanActivity() {
        // Only logged-in users on direct AI sites report activity.
        if (!state.value.loggedIn || !DirectConnections.isAI(settings.baseUrl)) return
        val now = SystemClock.elapsedRealtime()
        // Worked example: a call 30 seconds after the last report returns; one 61 seconds later
        // reports again. The first call, with the field at 0, always reports.
        if (lastHumanActivityAt != 0L && now - lastHumanActivityAt < 60_000L) return
        lastHumanActivityAt = now
        val snapshot = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            // The report uses the captured snapshot and its failure is ignored.
            runCatching { api.rememberDevice(snapshot) }
        }
    }

    fun selectDirectory(path: String) {
        val current = state.value
        val instance = current.instance ?: return
        if (path.isBlank()) return
        // Only the instance workspace or one of the employee workspaces may be selected; any other
        // path is ignored.
        val allowed = path == current.workspace ||
            current.employeeWorkspaces.any { it.path == path }
        // Reselecting the current directory does nothing.
        if (!allowed || current.selectedDirectory == path) return
        // The choice is persisted per instance before the state changes.
        settings.setEntryDirectory(instance.id, path)
        state.value = current.copy(selectedDirectory = path)
    }

    fun loadInstances() {
        // Activity is recorded on Main, since recordHumanActivity reads and writes its throttle
        // field there.
        if (state.value.loggedIn) viewModelScope.launch(Dispatchers.Main) {
            recordHumanActivity()
        }
        val instanceGeneration = generation.account
        // A read already running for this account generation makes this call return without
        // queueing another.
        if (!instancesGate.enter(instanceGeneration)) return
        val authSnapshot = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            try {
            // busy is set from inside the coroutine, so it too is dropped when the account changed
            // first.
            updateState { it.copy(busy = true, error = "") }
            runCatching { api.instances() }.onSuccess {
                // A result for an older account or another identity is ignored.
                if (instanceGeneration != generation.account) return@onSuccess
                if (!settings.isCurrent(authSnapshot)) return@onSuccess
                // A successful read clears any pending recovery for this account.
                readRecovery.succeeded("instances", instanceGeneration.toString())
                val instances = (0 until it.length()).map { index -> Instance.from(it.getJSONObject(index)) }
                val preferred = settings.lastInstanceId
                // Prefer the notification target, then the current instance, then the last used one, then the first.
                val notificationTarget = notificationTarget
                // Worked example: notification target 5 in the list selects 5; otherwise the
                // currently open instance if still listed, then lastInstanceId, then the first; an
                // empty list selects none and no sessions load.
                var current = instances.firstOrNull { notificationTarget != null && it.id == notificationTarget.first }
                if (current == null) {
                    val previous = state.value.instance
                    current = instances.firstOrNull { previous != null && it.id == previous.id }
                    if (current == null) current = instances.firstOrNull { it.id == preferred } ?: instances.firstOrNull()
                }
                val selected = current
                updateState { state -> state.copy(instances = instances, instance = selected, busy = false) }
                if (selected != null) { settings.lastInstanceId = selected.id; loadSessions() }
            }.onFailure { error ->
                if (instanceGeneration != generation.account) return@onFailure
                // Transient errors show no message because recovery retries them; other errors
                // show the server's message or a generic one.
                updateState { it.copy(busy = false, error = if (ReadRetryPolicy.transient(error)) "" else error.message ?: "读取实例失败") }
                recoverRead("instances", instanceGeneration.toString(), error,
                    { instanceGeneration == generation.account && settings.isCurrent(authSnapshot) },
                    ::loadInstances)
            }
            } finally {
                // The gate is left in finally, so cancellation or an exception never leaves it
                // closed for this generation.
                instancesGate.leave(instanceGeneration)
            }
        }
    }

    fun selectInstance(instance: Instance) {
        // Selecting the open instance again does nothing.
        if (state.value.instance?.id == instance.id) return
        // The bump makes every in-flight result of the old instance stale before any job is
        // cancelled.
        generation.bumpInstance()
        historyJob?.cancel()
        olderJob?.cancel()
        historyPreviewJob?.cancel()
        // The verified catalog belongs to the old instance and is cleared before anything reads
        // it.
        verifiedCatalog = null
        rawMessages = emptyList()
        messageCursor = null
        expandedHistory = false
        settings.lastInstanceId = instance.id
        // Messages, sessions, draft, attachments and sending are cleared; listRefreshing shows
        // loading until loadSessions fills the list.
        state.value = state.value.copy(instance = instance, messages = emptyList(), sessions = emptyList(), loadingMessages = false, historyComplete = true, loadingOlder = false, listRefreshing = true, draft = "", attachments = emptyList(), sending = false)
        stopPolling()
        loadSessions()
    }

    // Logs out only when the list's identity lost its cookie in exactly the next auth epoch.
    internal suspend fun expireListIdentity(auth: Settings.AuthSnapshot, instanceGeneration: Long): Boolean = withContext(Dispatchers.Main) {
        // Logs out only when this instance is still open, the list's identity had a cookie, the
        // current identity uses the same key in exactly the next epoch, and that identity has no
        // cookie. Example: list epoch 4 with current epoch 5 and no cookie returns true; current
        // epoch 6 returns false.
        val current = settings.snapshot()
        if (instanceGeneration != generation.instance || auth.cookie.isNullOrBlank() || current.key != auth.key || current.epoch != auth.epoch + 1 || !current.cookie.isNullOrBlank()) return@withContext false
        stopPolling()
        generation.bumpAccount()
        NativeNotifications.clear(getApplication())
        receiptCache.clear()
        // The whole state is reset with an expired-login error.
        state.value = AppState(baseUrl = settings.baseUrl, error = "登录已失效，请重新登录")
        true
    }

    fun syncSessionListStatus() {
        // Runs only while the app is in the foreground and the chat is hidden, that is while the
        // session list is showing.
        if (!inForeground || chatVisible) return
        val current = state.value
        val instance = current.instance ?: return
        val identity = settings.snapshot()
        val instanceGen = generation.instance
        // Instances without work-state support and identities without a cookie are skipped.
        if (!instance.workStateSupported) return
        if (identity.cookie.isNullOrBlank()) return
        // When the gate refuses this generation, the request is remembered in listStatusPending
        // instead of being dropped.
        if (!listStatusGate.enter(instanceGen)) {
            listStatusPending = instanceGen
            return
        }
        // The sequence number is taken before the request, so a sync started later always ranks
        // higher than one started earlier.
        val observation = statusObservationSequence.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result =
                    runCatching {
                        val value = api.workState(instance.id, null, identity)
                        val nextInstance = Instance.from(value.getJSONObject("instance"))
                        // A response naming another instance fails the read, so it is never
                        // applied to this one.
                        check(nextInstance.id == instance.id)
                        val values = value.getJSONArray("commands")
                        nextInstance to List(values.length()) { Command.from(values.getJSONObject(it)) }
                    }
                withContext(Dispatchers.Main) {
                    // The result is applied on Main with the observation number, which decides
                    // whether it may replace status already shown.
                    applySessionListStatus(this@AppViewModel, instanceGen, identity, instance, result, observation)
                }
            } finally {
                listStatusGate.leave(instanceGen)
                // The pending marker is handed back on Main after the gate has been left.
                withContext(Dispatchers.Main) { clearListStatusPending(this@AppViewModel, instanceGen) }
            }
        }
    }

    fun refreshSessions() {
        val current = state.value
        val instance = current.instance ?: return
        val instanceGen = generation.instance
        val identity = settings.snapshot()
        // The session list reload runs regardless of whether the status pull below is allowed.
        loadSessions(refreshOnly = true)
        // The status pull needs work-state support and a free pull gate for this instance
        // generation; otherwise only the list reloads.
        if (!instance.workStateSupported || !pullStatusGate.enter(instanceGen)) return
        val observation = statusObservationSequence.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Any failure becomes null rather than an error.
                val value = runCatching { api.workState(instance.id, null, identity) }.getOrNull()
                val nextInstance = value?.let { Instance.from(it.getJSONObject("instance")) }
                // A failed pull may mean the login expired; expireListIdentity logs out only in
                // its exact next-epoch case.
                if (nextInstance == null) expireListIdentity(identity, instanceGen)
                if (nextInstance != null && nextInstance.id == instance.id) {
                    updateState { latest ->
                        val latestInstance = latest.instance
                        // Worked example: observation 7 arriving after revision 9 was applied
                        // leaves the state as it is; the same applies after an instance switch or
                        // identity change.
                        if (instanceGen != generation.instance ||
                            !settings.isCurrent(identity) ||
                            latestInstance == null ||
                            latestInstance.id != instance.id ||
                            observation < latest.sessionListStatusRevision
                        ) {
                            latest
                        } else {
                            val commands = value!!.getJSONArray("commands")
                            latest.withSessionStatusSnapshot(
                                instanceId = instance.id,
                                items = List(commands.length()) { Command.from(commands.getJSONObject(it)) },
                                revision = observation,
                            ).copy(
                                instances = latest.instances.map { item ->
                                    if (item.id == nextInstance.id) nextInstance else item
                                },
                                instance = nextInstance,
                            )
                        }
                    }
                }
            } finally {
                // The gate is left even when the read or update throws.
                pullStatusGate.leave(instanceGen)
            }
        }
    }

    fun loadSessions(refreshOnly: Boolean = false) {
        val value = state.value
        val instance = value.instance ?: return
        val instanceGen = generation.instance
        // A second call for the same instance generation while one runs is dropped, not queued.
        if (!sessionListGate.enter(instanceGen)) return
        if (refreshOnly) {
            // Only an explicit refresh shows the refreshing indicator and clears the status error.
            state.value = state.value.copy(listRefreshing = true, sessionListStatusError = "")
        }
        val startIdentity = settings.snapshot()
        val startGeneration = generation.session
        val startSessions = state.value.sessions
        // Cleared before the reload, so verifiedRevision returns 0 and no transcript is cached or
        // read until the catalog is set again.
        verifiedCatalog = null
        viewModelScope.launch(Dispatchers.IO) {
            loadSessionsBlock(
                refreshOnly = refreshOnly,
                identity = startIdentity,
                gen = instanceGen,
                instance = instance,
                selection = startGeneration,
                previousList = startSessions,
            )
        }
    }

    internal fun isSessionDirectoryAuthorized(session: Session): Boolean {
        // Trashed sessions, child sessions and automatic sessions are never authorized.
        if (SessionLifecycle.trashed(session) || session.parentId.isNotBlank() || session.automatic) return false
        val value = state.value
        // A blank directory is refused; otherwise only the instance workspace or an employee
        // workspace path is allowed.
        if (session.directory.isBlank()) return false
        if (session.directory == value.workspace) return true
        return value.employeeWorkspaces.any { it.path == session.directory }
    }

    fun selectSession(session: Session) {
        val id = state.value.instance?.id ?: -1
        // The entry session is remembered per instance even when the same session is reselected.
        settings.setEntrySession(id, session.id)
        if (state.value.session?.id == session.id) {
            // Reselecting the open session only refreshes its row; nothing reloads.
            state.value = state.value.copy(session = session)
            return
        }
        // The bump makes every in-flight result of the old session stale before its jobs are
        // cancelled.
        generation.bumpSession()
        olderJob?.cancel()
        historyFailures = 0
        historyRetryAt = 0L
        // A fresh mutex so this session's history loads never wait on a lock still held by the
        // previous session.
        historyMutex = Mutex()
        // An artifact download of the previous session is cancelled.
        cancelArtifactDownload()
        // The draft is loaded per instance and session, so each session keeps its own unsent text.
        val draft = settings.loadDraft(state.value.instance?.id ?: 0, session.id)
        // Receipts still submitting when the session was left can no longer be confirmed
        val receipts = (receiptCache[receiptKey(state.value.instance?.id ?: 0, session.id)] ?: emptyList())
            .map { receipt ->
                if (receipt.phase == "submitting") {
                    // A receipt left in the submitting phase becomes uncertain with a detail text,
                    // since its outcome can no longer be followed.
                    receipt.copy(
                        phase = "uncertain",
                        detail = "\u4e0a\u6b21\u63d0\u4ea4\u7ed3\u679c\u5f85\u786e\u8ba4\uff0c\u8bf7\u91cd\u65b0\u6838\u9a8c",
                    )
                } else {
                    receipt
                }
            }
        // Every per-session field is reset at once, so no message, command, artifact or stream of
        // the previous session shows under the new one.
        state.value = state.value.copy(
            session = session,
            messages = emptyList(),
            error = "",
            notice = "",
            commands = emptyList(),
            artifacts = emptyList(),
            sending = false,
            liveStream = null,
            loadingMessages = true,
            historySyncError = "",
            historyComplete = true,
            lastSyncedAt = 0L,
            loadingOlder = false,
            sendReceipts = receipts,
            attachments = emptyList(),
            draft = draft,
        )
        messageCursor = null
        expandedHistory = false
        rawMessages = emptyList()
        historyJob?.cancel()
        stopPolling()
        // The preview shows cached history at once while commands, artifacts and attention load
        // under the new generation.
        previewHistory(id, session)
        loadCommands()
        loadArtifacts()
        loadAttention()
        val selectedGen = generation.session
        historyJob = viewModelScope.launch(Dispatchers.IO) {
            val snapshot = settings.snapshot()
            val instance = state.value.instance ?: return@launch
            val instanceId = instance.id
            // Pending sends are read from disk on IO under the identity captured in this
            // coroutine.
            val pending = pendingSendStore.read(snapshot.key, instanceId, session.id)
            withContext(Dispatchers.Main) {
                if (selectedGen == generation.session) {
                    // Only pending sends whose id is not yet among the receipts are appended, so a
                    // receipt already taken from the memory cache is not duplicated.
                    state.value = state.value.copy(sendReceipts = state.value.sendReceipts + pending.filter { p -> state.value.sendReceipts.none { it.id == p.id } })
                }
            }
            // A session switch during the disk read ends the job before any history load.
            if (selectedGen != generation.session) return@launch
            if (chatVisible) {
                // With the chat hidden the history loads later, when it becomes visible.
                loadHistory(true)
            }
        }
        // Polling is restarted for the new session.
        startPolling()
    }

    internal suspend fun loadHistory(first: Boolean) {
        // History loads only while the chat is visible.
        if (!chatVisible) return
        val gen = generation.session
        // The mutex is captured, so the lock taken here is the one unlocked below even if
        // selectSession swaps in a new mutex meanwhile.
        val mutex = historyMutex
        if (!mutex.tryLock()) {
            // Another load is running; it reruns once it finishes
            historyRereads.merge(gen, first) { a, b -> a || b }
            return
        }
        try {
            // The generation is checked again after acquiring the lock.
            if (gen == generation.session) {
                loadHistoryUnlocked(first)
            }
        } finally {
            mutex.unlock()
            // The reread entry is removed whether or not it is acted on, so it never fires twice.
            val reread = historyRereads.remove(gen)
            // The rerun happens only for the same session generation while in the foreground with
            // the chat visible.
            if (reread != null && gen == generation.session && inForeground && chatVisible) {
                viewModelScope.launch(Dispatchers.IO) {
                    loadHistory(reread)
                }
            }
        }
    }

    private suspend fun loadHistoryUnlocked(first: Boolean) {
        // Without an open instance and session there is nothing to load.
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val launchGeneration = generation.session
        val instanceId = instance.id
        val sessionId = session.id
        val authSnapshot = settings.snapshot()
        // Completion data is snapshotted before the walk so the merge compares against the state
        // at the start.
        val completedAtStart = state.value.completionHistorySnapshot(sessionId)
        val completedAt = completedAtStart[sessionId] ?: 0L
        // The cursor at start is used for the merge, not any cursor changed by a concurrent
        // older-page load.
        val cursorAtStart = messageCursor
        updateState {
            it.copy(loadingMessages = true)
        }
        // A session switch during the state update stops the load before any request.
        if (launchGeneration != generation.session) return

        // A recent-window first load is served by a single page.
        val recentFirstLoad = (first || rawMessages.isEmpty()) && instance.recentWindowSupported
        // Ids of rows already held, read from the nested info object when present; blank ids are
        // left out.
        val existingIds = rawMessages.map { (it.optJSONObject("info") ?: it).optString("id") }
            .filter { it.isNotBlank() }.toSet()
        val seenIds = LinkedHashSet<String>()
        val pending = ArrayList<JSONObject>()
        var cursor: String? = null
        // The empty string stands for the starting cursor; a cursor seen twice ends the walk, so a
        // server repeating cursors cannot loop it.
        val seenCursors = LinkedHashSet<String>()
        var scannedPages = 0
        var reachedExisting = false
        var existingUserCount = 0
        var fetchError: Throwable? = null
        // Worked numbers: a recent-window first load reads one page of 50 rows; otherwise up to 24
        // pages, at most 1,200 rows.
        val pageLimit = if (recentFirstLoad) 1 else 24

        // Walk the engine's descending history page by page until it overlaps the transcript
        // already on screen, the cursor runs out, or the page limit is reached.
        while (scannedPages < pageLimit) {
            // A null cursor maps to the empty string for the repeat check only; the request still
            // passes null.
            val currentCursor = cursor.orEmpty()
            if (!seenCursors.add(currentCursor)) break
            val pageResult = runCatching {
                // runInterruptible lets cancellation interrupt the blocking network read.
                runInterruptible {
                    HistoryPage.from(
                        api.engineMessages(instanceId, sessionId, 50, cursor, recentFirstLoad, authSnapshot),
                    )
                }
            }
            // Cancellation is rethrown so a cancelled load is not reported as a fetch error.
            pageResult.exceptionOrNull()?.let { error ->
                if (error is CancellationException) throw error
            }
            // Any other failure ends the walk and is reported after the loop.
            if (pageResult.isFailure) {
                fetchError = pageResult.exceptionOrNull()
                break
            }
            val page = pageResult.getOrThrow()
            // Each page is dropped if the generation, instance or session changed during the
            // request.
            if (launchGeneration != generation.session) return
            val activeInstance = state.value.instance
            if (activeInstance?.id != instanceId) return
            val activeSession = state.value.session
            if (activeSession?.id != sessionId) return

            for (i in 0 until page.rows.length()) {
                // Rows that are not objects are skipped.
                val row = page.rows.optJSONObject(i) ?: continue
                val info = row.optJSONObject("info") ?: row
                val id = info.optString("id")
                // A row id seen earlier in this walk is skipped; rows without an id are always
                // kept.
                if (id.isNotBlank() && !seenIds.add(id)) continue
                // Reaching a held row means the walk has joined the transcript already on screen.
                if (id in existingIds) reachedExisting = true
                // A user turn is read from the type, falling back to the role.
                if (info.optString("type").ifBlank { info.optString("role") } == "user") existingUserCount += 1
                pending.add(row)
            }
            // A blank next cursor becomes null, which ends the walk below.
            cursor = page.nextCursor.takeIf { it.isNotBlank() }
            // While a first load fills an empty screen, each page is shown as it arrives; pending
            // is newest first, so it is reversed, and it is trimmed to the recent window unless
            // history is expanded.
            if (first && state.value.messages.isEmpty()) {
                val pagePending = if (expandedHistory) pending.asReversed()
                else RecentConversation.trim(pending.asReversed()).rows
                val pageHistory = MessageProjector.project(JSONArray(pagePending))
                withContext(Dispatchers.Main) {
                    historyUnlockedPreview(launchGeneration, this@AppViewModel, instanceId, sessionId, pageHistory, first)
                }
            }
            // Worked example: on a cold start with no held rows, a first page holding 12 user
            // turns ends the walk after one page.
            scannedPages += 1
            // Stop once the cursor ends, the walk reaches rows already shown, or a cold start
            // has collected enough user turns.
            if (cursor == null || reachedExisting || (existingIds.isEmpty() && existingUserCount >= 12)) break
        }

        // A switch after the walk drops all results.
        if (launchGeneration != generation.session) return
        if (fetchError != null) {
            // A 403 or 404 means access to the session is refused, so its cached transcript is
            // removed.
            val rejected = (fetchError as? OaException)?.status in setOf(403, 404)
            if (rejected) transcriptCache.remove(dataScope(authSnapshot), instanceId, sessionId)
            withContext(Dispatchers.Main) {
                // The denial is shown only for the same generation and session.
                if (launchGeneration != generation.session) return@withContext
                if (state.value.session?.id != sessionId) return@withContext
                historyUnlockedDenied(launchGeneration, this@AppViewModel, authSnapshot, rejected, sessionId)
            }
            return
        }

        // A local helper reading a row's id from its info object when present.
        fun id(row: JSONObject): String = (row.optJSONObject("info") ?: row).optString("id")

        // Descending pages become oldest-first order.
        val newestFirst = pending.asReversed().toList()
        // A first load replaces the held rows instead of merging into them.
        val existingSequence = if (first) emptyList() else rawMessages
        val pendingCursor = cursorAtStart.orEmpty()
        val joinedCursor = pendingCursor
        // The merge returns the ordered id list and the cursor for the next older page.
        val (mergedIds, nextCursor) = SessionSync.mergeHistory(
            existingSequence.map(::id),
            joinedCursor,
            newestFirst.map(::id),
            cursor.orEmpty(),
        )
        // Fetched rows come after held ones, so for a shared id the fetched row replaces the held
        // one.
        val rowsById = (existingSequence + newestFirst).associateBy(::id)
        // An expanded conversation keeps every merged row; otherwise only the recent window is kept.
        val historyWindow = if (expandedHistory) RecentConversation.Window(mergedIds.mapNotNull(rowsById::get), false)
        else RecentConversation.trim(mergedIds.mapNotNull(rowsById::get))
        // The rows as they will be shown, oldest first.
        val orderedHistory = historyWindow.rows
        // Rows are compared by their JSON text, so a changed field in any row counts as a change.
        val sourceChanged = existingSequence.size != orderedHistory.size ||
            existingSequence.indices.any { index ->
                existingSequence[index].toString() != orderedHistory[index].toString()
            }
        // Messages are projected again only when rows changed or history has never synced;
        // otherwise the shown messages are reused.
        val projected = if (sourceChanged || state.value.lastSyncedAt <= 0L) {
            MessageProjector.project(JSONArray(orderedHistory))
        } else {
            state.value.messages
        }
        withContext(Dispatchers.Main) {
            historyUnlockedMerged(
                launchGeneration,
                this@AppViewModel,
                orderedHistory,
                historyWindow,
                nextCursor,
                projected,
                completedAt,
                completedAtStart,
                instanceId,
                sessionId,
            )
        }
        // The cache is written only after the history has been applied on the main thread.
        if (sourceChanged && generation.session == launchGeneration) {
            // Uses messageCursor as set by the merged apply, so the cache stores the cursor that
            // matches the rows just shown.
            persistHistory(authSnapshot, instanceId, sessionId, orderedHistory, messageCursor)
        }
    }

    fun loadOlder() {
        // The returned job is dropped; position-aware callers use loadOlderForPosition to keep it.
        loadOlderForPosition()
    }

    internal fun loadOlderForPosition(): Job? {
        // Without a cursor there is no older history, so nothing loads and null is returned.
        val cursor = messageCursor ?: return null
        // No older page while a load or sync runs or before history has synced once, since the
        // cursor may not yet match the rows shown.
        if (state.value.loadingMessages || state.value.historySyncing) return null
        if (state.value.lastSyncedAt == 0L) {
            return null
        }
        // Session generation and identity are captured so a switch during the wait or request
        // drops the page.
        val generationToken = generation.session
        val identity = settings.snapshot()
        // Only one older-page load runs; a new call cancels the previous one.
        olderJob?.cancel()
        return viewModelScope.launch(Dispatchers.IO) {
            try {
                // withLock waits for a running history load instead of skipping, so older pages
                // never merge while the newest rows are being replaced.
                historyMutex.withLock {
                    if (generationToken != generation.session) return@withLock
                    updateState {
                        it.copy(
                            loadingOlder = true
                        )
                    }
                    val instance = state.value.instance ?: return@withLock
                    val id = state.value.session?.id ?: return@withLock
                    val result = runCatching {
                        runInterruptible {
                            // History-head cursors are not engine cursors; they are
                            // resolved through RecentConversation against the first held row.
                            if (cursor.startsWith("@history-head:")) {
                                // The head marker is resolved against the id of the oldest held
                                // row.
                                val existing = rawMessages.firstOrNull()?.let(RecentConversation::id).orEmpty()
                                RecentConversation.recover(existing, cursor) { from ->
                                    HistoryPage.from(
                                        api.engineMessages(
                                            instanceId = instance.id,
                                            sessionId = id,
                                            limit = 50,
                                            cursor = from,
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
                                        cursor = cursor,
                                        identity = identity
                                    )
                                )
                            }
                        }
                    }
                    val page = result.getOrNull()
                    // A page that returns after a session switch or identity change is dropped.
                    if (generationToken != generation.session || !settings.isCurrent(identity)) return@withLock
                    val currentInstance = state.value.instance
                    if (currentInstance == null || currentInstance.id != instance.id) return@withLock
                    if (state.value.session?.id != id) return@withLock
                    if (page == null) {
                        // page is null only when the read failed, so an exception is present.
                        val error = result.exceptionOrNull()!!
                        updateState {
                            it.copy(
                                loadingOlder = false,
                                historySyncError = if (ReadRetryPolicy.transient(error)) "" else "\u66f4\u65e9\u5386\u53f2\u6682\u4e0d\u53ef\u8bfb\u53d6"
                            )
                        }
                        // A failed older read is retried through the recovery scheduler under this
                        // session generation.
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
                    // A successful page clears any pending recovery for older reads.
                    readRecovery.succeeded("older", generationToken.toString())
                    val rows = page.rows
                    // Page rows arrive newest-first; reverse them and drop ids already held.
                    val incoming = ArrayList<JSONObject>(rows.length())
                    // Worked example: a page [c, b, a] read newest first becomes [a, b, c] oldest
                    // first.
                    var k = rows.length() - 1
                    while (k >= 0) {
                        incoming.add(rows.getJSONObject(k))
                        k--
                    }
                    val have = rawMessages.map { it.optJSONObject("info") ?: it }.map { it.optString("id") }.toSet()
                    // Elvis binds tighter than !in, so the id from info, or else from the row, is
                    // what is tested; rows already held are dropped.
                    val newOlder = incoming.filter { it.optJSONObject("info")?.optString("id") ?: it.optString("id") !in have }
                    // Older rows are placed in front of the held ones.
                    val mergedQuick = newOlder + rawMessages
                    val projectedQuick = MessageProjector.project(JSONArray(mergedQuick))
                    withContext(Dispatchers.Main) {
                        // The merged rows, the page and the projection are applied on Main under
                        // the same generation check.
                        applyMergedOlderHistory(generationToken, this@AppViewModel, mergedQuick, page, projectedQuick)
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
                        // The flag stored is the one recorded by loadHistory; loadOlder runs again
                        // only when it is true.
                        viewModelScope.launch(Dispatchers.IO) {
                            if (needed) loadOlder()
                        }
                    }
                }
            }
        }.also { olderJob = it }
    }

    // Reads the command queue of the current session (or takes an already observed one),
    // reconciles queue state and send receipts, and schedules a recovery read on failure.
    fun loadCommands(
        observed: JSONArray? = null,
        observedEpoch: Long = queueControlEpoch,
    ) {
        // A sequence number is taken on every call, so status observations keep a strict order
        // even when some calls return early.
        val observation = statusObservationSequence.incrementAndGet()
        val inst = state.value.instance ?: return
        val session = state.value.session ?: return
        val generation = generation.session
        val identity = settings.snapshot()
        // A call captured under an older queue-control epoch is ignored, so reads started before a
        // queue action never overwrite its result.
        if (observedEpoch != queueControlEpoch) return
        // When the gate refuses this session generation, the call is recorded for one reread
        // instead of running twice.
        if (!commandGate.enter(generation)) {
            // A load for this generation is already running; re-read once it has finished.
            commandRereads.add(generation)
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // An observed array is used as given; otherwise the queue is read from the server.
                val result = runCatching { observed ?: api.commands(inst.id, session.id, identity) }
                result.onSuccess { commands ->
                    if (generation != this@AppViewModel.generation.session) return@launch
                    // Commands are parsed outside the state update, so a bad row fails the read
                    // before any state changes.
                    val incoming = (0 until commands.length()).map { index -> Command.from(commands.getJSONObject(index)) }
                    // Captured inside the update, before reconciliation, so receipts that leave these
                    // phases in this read can get a readback below.
                    var recoveredSubmittingIds = emptySet<String>()
                    // The update is skipped when the session, identity or epoch changed, or while
                    // a queue action is in flight, so a read cannot overwrite its pending state.
                    updateState { current ->
                        if (
                            generation != this@AppViewModel.generation.session ||
                            !settings.isCurrent(identity) ||
                            observedEpoch != queueControlEpoch ||
                            current.queueBusy
                        ) {
                            current
                        } else {
                            // The set is computed inside the accepted update, so it stays empty
                            // when the update is skipped and no readback follows.
                            recoveredSubmittingIds = current.sendReceipts
                                .filter { it.phase == "uncertain" || it.phase == "submitting" }.map { it.id }.toSet()
                            val withStatus = current.withSessionStatusSnapshot(
                                instanceId = inst.id,
                                items = incoming,
                                revision = observation,
                                sessionId = session.id,
                            )
                            // Receipts are reconciled against the fresh commands, which may move
                            // them out of the uncertain and submitting phases.
                            val reconciledReceipts = reconcileSendReceipts(
                                receipts = current.sendReceipts,
                                commands = incoming,
                            )
                            // The queue counts as paused when any queued command is paused.
                            val queuePaused = incoming.any { it.queued && it.paused }
                            val desired = current.queueTargetPaused
                            // Keep the requested pause target only while some queued command has not reached it.
                            val retainedTarget = desired?.takeIf { target ->
                                incoming.any { it.queued && it.paused != target }
                            }
                            // Worked example: target paused with queued commands paused and
                            // unpaused keeps the target; once every queued command is paused the
                            // target becomes null.
                            withStatus.copy(
                                commands = incoming,
                                queuePaused = queuePaused,
                                queueTargetPaused = retainedTarget,
                                queueSyncError = "",
                                sendReceipts = reconciledReceipts,
                            )
                        }
                    }
                    // Receipts are cached and read back only for the same session and identity.
                    if (generation != this@AppViewModel.generation.session || !settings.isCurrent(identity)) return@launch
                    receiptCache[receiptKey(inst.id, session.id)] = state.value.sendReceipts
                    // A receipt that left the uncertain or submitting phase in this read is
                    // removed and its pending-send record deleted.
                    state.value.sendReceipts
                        .filter { it.id in recoveredSubmittingIds && it.phase !in setOf("uncertain", "submitting") }
                        .forEach { receipt ->
                            acceptSendReadback(
                                inst.id,
                                session.id,
                                receipt,
                                generation,
                                identity,
                            )
                        }
                    readRecovery.succeeded("commands", generation.toString())
                    // A stop request waiting for confirmation is confirmed once no command runs.
                    confirmStopIfIdle()
                    // Native notifications are derived from the fresh commands under the identity
                    // captured at the start.
                    NativeNotifications.observeOwned(
                        getApplication<Application>(),
                        inst.id,
                        session.id,
                        session.title,
                        incoming,
                        identity,
                    )
                }
                // A failed read schedules a recovery read that runs only while the session and
                // identity are unchanged.
                result.onFailure { error ->
                    recoverRead(
                        "commands",
                        generation.toString(),
                        error,
                        { generation == this@AppViewModel.generation.session && settings.isCurrent(identity) },
                    ) { loadCommands() }
                    // The previous queue state stays shown with a sync error, under the same
                    // guards as a successful read.
                    updateState { current ->
                        if (
                            generation != this@AppViewModel.generation.session ||
                            !settings.isCurrent(identity) ||
                            observedEpoch != queueControlEpoch ||
                            current.queueBusy
                        ) {
                            current
                        } else {
                            current.copy(
                                queueSyncError = "\u961f\u5217\u72b6\u6001\u6682\u672a\u540c\u6b65\uff0c\u4fdd\u7559\u4e0a\u6b21\u72b6\u6001\uff1b\u7f51\u7edc\u6062\u590d\u540e\u81ea\u52a8\u8bfb\u53d6\uff0c\u4e0d\u4f1a\u6062\u590d\u6216\u91cd\u53d1\u961f\u5217\u3002",
                            )
                        }
                    }
                }
            } finally {
                // The gate is left first, so the reread below can enter it.
                commandGate.leave(generation)
                // The reread runs once, and only if the session and identity are still current;
                // the check is repeated on Main before calling.
                if (commandRereads.remove(generation) &&
                    generation == this@AppViewModel.generation.session &&
                    settings.isCurrent(identity)
                ) {
                    withContext(Dispatchers.Main) {
                        if (generation == this@AppViewModel.generation.session && settings.isCurrent(identity)) {
                            loadCommands()
                        }
                    }
                }
            }
        }
    }

    fun currentNewSessionModelState(): ModelSwitchState? {
        // Returns null when no menu is open.
        val state = newSessionModelState ?: return null
        val scope = newModelScope ?: return null
        // The menu state is only returned for the instance generation and identity it was read
        // under.
        return state.takeIf { scope.gen == generation.instance && settings.isCurrent(scope.identity) }
    }

    fun dismissNewSessionModel() {
        // Clearing the scope makes any read still in flight discard its result.
        newModelScope = null
        newSessionModelState = null
    }

    fun reloadNewSessionModels() {
        val scope = newModelScope ?: return
        // copy creates a distinct object with equal fields, so the reference check in
        // readNewSessionModels drops the earlier read's result.
        readNewSessionModels(scope.copy())
    }

    fun loadArtifacts() {
        val current = state.value
        val ins = current.instance ?: return
        val sess = current.session ?: return
        val scope = generation.session
        val id = settings.snapshot()
        // A read already running for this session generation makes this call return; failures are
        // ignored without a message.
        if (!artifactGate.enter(scope)) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                runCatching { api.artifacts(ins.id, sess.id, id) }.onSuccess { list ->
                    if (scope == generation.session) updateState {
                        it.copy(
                            artifacts = (0 until list.length()).map { index -> Artifact.from(list.getJSONObject(index)) },
                        )
                    }
                }
            } finally {
                artifactGate.leave(scope)
            }
        }
    }

    fun backfillArtifacts() {
        val current = state.value
        val ins = current.instance ?: return
        val sess = current.session ?: return
        // Single-flight and a 60-second throttle. Example: a call 30 seconds after the last start
        // returns; one 61 seconds later runs.
        if (backfillRunning) return
        val nowMs = System.currentTimeMillis()
        if (nowMs - backfillAt < 60_000L) return
        // The throttle time is set before the request, so failures are throttled too.
        backfillAt = nowMs
        backfillRunning = true
        val scope = generation.session
        val id = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The backfill request comes first, then the list is reread, with a staleness
                // check after each.
                api.archiveBackfill(ins.id, sess.id, identity = id)
                if (scope != generation.session || !settings.isCurrent(id)) return@launch
                val list = api.artifacts(ins.id, sess.id, id)
                if (scope != generation.session || !settings.isCurrent(id)) return@launch
                updateState {
                    it.copy(
                        artifacts = (0 until list.length()).map { index -> Artifact.from(list.getJSONObject(index)) },
                        notice = "附件已生成",
                    )
                }
            } catch (error: Exception) {
                // Errors are shown only for the same session and identity.
                if (scope == generation.session && settings.isCurrent(id)) updateState { it.copy(error = error.message ?: "归档文件失败") }
            } finally {
                // The flag is cleared in finally, even after a stale return or failure.
                backfillRunning = false
            }
        }
    }

    fun loadAttention() {
        val ins = state.value.instance ?: return
        // Attention is scoped to the instance generation, not to the session.
        val scope = generation.instance
        val id = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            attentionLoad(scope, this@AppViewModel, id, ins)
        }
    }

    fun loadModels() {
        val ins = state.value.instance ?: return
        val scope = generation.instance
        val snapshot = settings.snapshot()
        // The model list is cleared at once, so the UI never shows the previous instance's models
        // while loading.
        state.value = state.value.copy(models = emptyList())
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Models are read with refresh set, then filtered by the instance's model policy.
                val models = api.engineModels(ins.id, snapshot, refresh = true)
                val policy = api.modelPolicy(ins.id, snapshot)
                val disabled = policy.disabled
                val allowed = allowedSessionModels(models, policy)
                // Results for another instance generation or identity are dropped.
                if (scope != generation.instance || !settings.isCurrent(snapshot)) return@launch
                updateState {
                    it.copy(
                        models = allowed,
                        disabledModelKeys = disabled.toList(),
                    )
                }
            }.onFailure { throwable ->
                if (scope != generation.instance || !settings.isCurrent(snapshot)) return@launch
                // A failure leaves the list empty and shows the server's message or a generic one.
                updateState { it.copy(models = emptyList(), error = throwable.message ?: "读取模型失败") }
            }
        }
    }

    fun modelChanged(instanceId: Int, sessionId: String, model: ModelChoice) {
        val current = state.value
        // A change reported for a session that is not open is ignored.
        if (current.instance?.id != instanceId || current.session?.id != sessionId) return
        state.value = state.value.let {
            // The open session and its list row both take the new model, and a notice names it.
            it.copy(
                session = it.session?.copy(model = model),
                sessions = it.sessions.map { item -> if (item.id == sessionId) item.copy(model = model) else item },
                notice = "已切换至 ${model.label}",
            )
        }
    }

    fun hasPendingSessionCreate(): Boolean {
        val id = state.value.instance?.id ?: return false
        // A session create that is still pending for this identity and instance counts, even one
        // started earlier.
        return sessionCreateReceipts.pending(settings.snapshot(), id) != null
    }

    internal fun readNewSessionModels(scope: NewModelScope) {
        // The scope is stored before the read so later dismissals or reloads can replace it.
        newModelScope = scope
        newSessionModelState = ModelSwitchState(loading = true)
        viewModelScope.launch {
            try {
                val models = withContext(Dispatchers.IO) { newSessionModelRows(scope) }
                // The result is applied only while this exact scope object is current and its
                // instance generation and identity still match.
                if (
                    newModelScope !== scope ||
                    scope.gen != generation.instance ||
                    !settings.isCurrent(scope.identity)
                ) {
                    return@launch
                }
                newSessionModelState = ModelSwitchState(
                    models = models,
                    error = when {
                        // An empty model list becomes an error telling the user to set up models;
                        // no provider is enabled or switched.
                        models.isNotEmpty() -> ""
                        else -> "此实例暂无可用模型，请在模型与授权中处理；没有自动启用或切换供应商"
                    },
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown, since the catch below would otherwise swallow it.
                throw error
            } catch (error: Exception) {
                if (
                    newModelScope !== scope ||
                    scope.gen != generation.instance ||
                    !settings.isCurrent(scope.identity)
                ) {
                    return@launch
                }
                newSessionModelState = ModelSwitchState(
                    error = error.message ?: "可用模型读取失败，请重新读取",
                )
            }
        }
    }

    fun createWithSelectedModel(choice: ModelChoice, onDone: (String) -> Unit) {
        // Needs an open menu whose scope and identity are still current.
        val scope = newModelScope ?: return
        val menu = currentNewSessionModelState() ?: return
        // A create already pending for this identity and instance blocks a second one.
        if (sessionCreateReceipts.pending(scope.identity, scope.instance) != null) return
        // The choice must match one of the loaded models by key, and no create or model load may
        // be running.
        if (creatingSession || menu.loading || menu.models.none { ModelChoice.from(it)?.key == choice.key }) return
        val selected = menu.models.first { ModelChoice.from(it)?.key == choice.key }
        // A variant, when given, must be among the selected model's variants.
        if (choice.variant.isNotBlank() && modelVariants(selected).contains(choice.variant) != true) return
        // The choice is saved as this instance's default before the menu closes and the session is
        // created with the build agent.
        newSessionModelStore.save(scope.identity, scope.instance, choice)
        dismissNewSessionModel()
        createSession("build", choice.body().getJSONObject("model"), scope.group, onDone)
    }

    fun quickCreateSession(groupId: String? = null, onDone: (String) -> Unit) {
        // Not available while the model menu is open.
        if (currentNewSessionModelState() != null) return
        val instance = state.value.instance ?: return
        // The stored model for this identity and instance is used; without one the session is
        // created with a null model.
        val stored = newSessionModelStore.load(settings.snapshot(), instance.id)
        createSession("build", stored?.body()?.getJSONObject("model"), groupId, onDone)
    }

    fun createSession(
        agent: String,
        model: JSONObject?,
        groupId: String? = null,
        onDone: (String) -> Unit
    ) {
        // Single-flight through creatingSession, which is set below before the request.
        if (creatingSession) return
        val instance = state.value.instance ?: return
        val expected = generation.instance
        val cacheIdentity = settings.snapshot()
        val receipt = sessionCreateReceipts.pending(cacheIdentity, instance.id)
        // A pending create receipt's group overrides the given one, so a retried create keeps its
        // original group.
        val requestGroupId = if (receipt != null) receipt.groupId else groupId
        creatingSession = true
        // Only the error is cleared; the create itself runs in the coroutine under the captured
        // instance generation and identity.
        state.value = state.value.copy(error = "")
        viewModelScope.launch { createSession(expected, cacheIdentity, onDone, requestGroupId, instance, agent, model) }
    }

    fun deleteSession(session: Session) {
        val current = state.value
        if (
            current.sessionsFromCache ||
            current.sessionDeletions.containsKey(session.id)
        ) return
        // Deletion is refused for a list read from cache or a session already being deleted.
        val instance = current.instance ?: return
        // The session must still be in the current list; the row found there is used, not the
        // passed-in object.
        val target = current.sessions.firstOrNull { it.id == session.id } ?: return
        if (
            target.parentId.isNotBlank() ||
            target.automatic ||
            SessionLifecycle.trashed(target) ||
            !current.canManageSession(target)
        ) return
        // A running session is not deleted.
        if (current.sessionRunningForList(target.id, SessionTree(current.sessions))) {
            return
        }
        val expected = generation.instance
        val cacheIdentity = settings.snapshot()
        // The deletion is marked as trashing before the request, with the session's retention
        // generation.
        state.value = current.copy(
            sessionDeletions = current.sessionDeletions + (target.id to SessionDeletion(
                target.retentionGeneration,
                SessionDeletionPhase.TRASHING
            )),
            error = "",
            notice = ""
        )
        viewModelScope.launch { deleteSession(expected, cacheIdentity, target, instance) }
    }

    // Marks the session and all of its descendants as trashed; if the open session is among them it is closed.
    internal fun applyConfirmedTrash(id: String, revision: Long) {
        // The session and all its descendants are trashed together.
        val current = state.value
        val trashed = SessionTree(current.sessions).descendants(id).toSet() + id
        val instance = current.instance ?: return
        // A remembered entry session that is being trashed is cleared, so it is not reopened.
        if (settings.getEntrySession(instance.id) in trashed) {
            settings.setEntrySession(instance.id, "")
        }
        val openTrashed = current.session?.id in trashed
        // When the open session is trashed, its generation is bumped and its loads stopped so
        // their results are dropped.
        if (openTrashed) {
            generation.bumpSession()
            stopPolling()
            historyJob?.cancel()
            olderJob?.cancel()
            rawMessages = emptyList()
            messageCursor = null
        }
        state.value = current.copy(
            sessions = current.sessions.map {
                // Worked example: trashing A with children B and C marks all three as trash, but
                // only A takes the new revision.
                if (it.id in trashed) {
                    it.copy(
                        retentionState = "trash",
                        retentionGeneration = if (it.id == id) revision else it.retentionGeneration
                    )
                } else {
                    it
                }
            },
            sessionDeletions = current.sessionDeletions + (id to SessionDeletion(
                revision,
                SessionDeletionPhase.CONFIRMED
            )),
            session = current.session?.takeIf { it.id !in trashed },
            messages = if (openTrashed) emptyList() else current.messages,
            liveStream = if (openTrashed) null else current.liveStream,
            commands = if (openTrashed) emptyList() else current.commands,
            error = "",
            notice = "已移入回收站"
        )
    }

    fun verifySessionDeletions() {
        // Single-flight through verifyingSessionDeletion.
        if (verifyingSessionDeletion) return
        // Only deletions in the verifying phase are checked; none means nothing runs.
        val pending = state.value.sessionDeletions.filterValues { it.phase == SessionDeletionPhase.VERIFYING }
        if (pending.isEmpty()) return
        val instance = state.value.instance ?: return
        val expected = generation.instance
        val cacheIdentity = settings.snapshot()
        verifyingSessionDeletion = true
        viewModelScope.launch { verifySessionDeletions(expected, cacheIdentity, pending, instance) }
    }

    /** Leaves the deletion check: entries still waiting for verification are dropped from the list state. */
    fun leaveSessionDeletionVerification() {
        // Only verifying entries are removed; trashing and confirmed entries stay.
        state.value = state.value.copy(sessionDeletions = state.value.sessionDeletions.filterValues { it.phase != SessionDeletionPhase.VERIFYING })
    }

    /**
     * Only a receipt still in the submitting phase gets the new detail, and only for the same
     * session and identity.
     */
    internal suspend fun updateSendDetail(id: String, gen: Long, identity: Settings.AuthSnapshot, detail: String) = updateState {
        if (gen != generation.session || !settings.isCurrent(identity)) it
        else it.copy(sendReceipts = it.sendReceipts.map { r -> if (r.id == id && r.phase == "submitting") r.copy(detail = detail) else r })
    }

    fun renameSession(session: Session, title: String) {
        val i = state.value.instance ?: return
        val snapshotGeneration = generation.instance
        val identity = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            // busy is set before the command check so the UI blocks repeated renames.
            updateState { it.copy(busy = true, error = "") }
            // The command list is read first; a read failure stops the rename with an error.
            val commandsRead = runCatching { api.commands(i.id, session.id) }
            if (commandsRead.isFailure) {
                updateState { it.copy(busy = false, error = "读取命令状态失败，无法重命名") }
                return@launch
            }
            val commands = commandsRead.getOrThrow()
            // A session with a running or queued command cannot be renamed.
            for (j in 0 until commands.length()) {
                // Any running or queued command stops the rename.
                val command = Command.from(commands.getJSONObject(j))
                if (command.running || command.queued) {
                    updateState { it.copy(busy = false, error = "会话正在运行，运行结束后才能重命名") }
                    return@launch
                }
            }
            val rename = runCatching {
                // The instance generation and identity are checked just before the request; a
                // change fails it with an error.
                if (snapshotGeneration != generation.instance || !settings.isCurrent(identity)) throw IllegalStateException("身份或实例已变化")
                api.engineRenameSession(i.id, session.id, title)
            }
            if (rename.isSuccess) {
                if (snapshotGeneration != generation.instance) return@launch
                updateState { it.copy(busy = false, notice = "已重命名") }
                // A successful rename reloads the session list.
                loadSessions()
            }
            rename.exceptionOrNull()?.let { error ->
                if (snapshotGeneration != generation.instance) return@launch
                updateState { it.copy(busy = false, error = error.message ?: "重命名失败") }
            }
        }
    }

    fun send(mode: String) {
        // Sending waits until every attachment read for the current session has finished.
        if ((attachmentReads[generation.session] ?: 0) > 0) {
            state.value = state.value.copy(notice = "附件仍在读取，请完成后发送")
            return
        }
        if (state.value.sending) return
        // External mode refuses sends and points the user to the external task input.
        if (state.value.externalMode()) {
            state.value = state.value.copy(error = "当前为外部执行模式，请在完整工作台的外部任务输入框下发，或先停止外部执行并切回OA。")
            return
        }
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val draft = state.value.draft.trim()
        val attachments = state.value.attachments
        // A blank draft with no attachments sends nothing.
        if (draft.isEmpty() && attachments.isEmpty()) return
        // An identical message whose delivery is still unconfirmed blocks a resend.
        if (state.value.sendReceipts.any { it.phase == "uncertain" && it.text == draft }) {
            // An uncertain receipt with the same text blocks the send and starts verification; the
            // user must use the explicit resend on that receipt.
            verifyUncertainSends()
            state.value = state.value.copy(error = "上一条相同内容还未确认。可先核验；若确认需要重复执行，请点待确认消息下方的“仍要重发”。")
            return
        }
        val sendGeneration = generation.session
        // Session generation, receipt key, instance generation and identity are captured before
        // the launch so the send is tied to the session where it started.
        val sendReceiptKey = receiptKey(instance.id, session.id)
        val receiptId = UUID.randomUUID().toString()
        val instanceGeneration = generation.instance
        val auth = settings.snapshot()
        // Only image attachments that carry a data URI go into the receipt's images.
        val images = attachments.filter { it.isImage && it.dataUri.isNotBlank() }.map { it.dataUri }
        val createdAt = System.currentTimeMillis()
        // The ids of user messages shown at send time are recorded in the receipt.
        val receiptBaseline = state.value.messages.filter { it.role == "user" }.map { it.id }.toSet()
        val receiptAttachments = attachments.toList()
        // An image by flag or by MIME type changes the receipt's first detail text to the image
        // capability check.
        val easyGetImageCapability = attachments.any { it.isImage || it.mimeType.startsWith("image/", true) }
        // The receipt id also serves as the client request id, which resendUncertain later reuses
        // to look up or repeat the same command.
        val sentReceipt = SendReceipt(
            id = receiptId,
            text = draft,
            images = images,
            at = createdAt,
            knownUserIds = receiptBaseline,
            files = receiptAttachments,
            mode = mode,
            clientRequestId = receiptId,
            detail = if (easyGetImageCapability) "正在核验图片能力，尚未发送" else "正在准备提交",
        )
        val nextReceipts = state.value.sendReceipts + sentReceipt
        // The receipt is cached before the launch, so it survives a session switch made while the
        // send runs.
        receiptCache[sendReceiptKey] = nextReceipts
        state.value = state.value.copy(sending = true, error = "", sendReceipts = nextReceipts)
        viewModelScope.launch(Dispatchers.IO) {
            AppViewModelSend(attachments, sendGeneration, this@AppViewModel, auth, receiptId, instance, session,
                sentReceipt, draft, mode, sendReceiptKey, instanceGeneration).invokeSuspend()
        }
    }

    fun verifyUncertainSends() {
        // Commands and history reload first, even without an open session.
        loadCommands()
        viewModelScope.launch(Dispatchers.IO) {
            loadHistory(false)
        }
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val gen = generation.session
        val identity = settings.snapshot()
        // Only receipts whose outcome is unknown and that can be matched by request id.
        val uncertain = state.value.sendReceipts.filter { it.phase == "uncertain" && it.clientRequestId != null }
        // Uncertain receipts are checked one at a time, and the loop stops at the first session or
        // identity change.
        viewModelScope.launch(Dispatchers.IO) {
            for (receipt in uncertain) {
                if (gen != generation.session || !settings.isCurrent(identity)) return@launch
                verifyUncertainSends(listOf(receipt), gen, identity, instance, session)
            }
        }
    }

    internal suspend fun acceptSendReadback(
        instance: Int,
        session: String,
        receipt: SendReceipt,
        gen: Long,
        identity: Settings.AuthSnapshot,
    ) {
        withContext(Dispatchers.Main) {
            // The receipt is removed from state and cache only for the same session and identity.
            if (gen != generation.session || !settings.isCurrent(identity)) return@withContext
            state.value = state.value.copy(sendReceipts = state.value.sendReceipts.filterNot { it.id == receipt.id })
            receiptCache[receiptKey(instance, session)] = state.value.sendReceipts
        }
        // Keep local files that are still attached in the composer.
        val attachments = state.value.attachments
        // Worked example: a receipt whose file is still attached in the composer keeps that file;
        // otherwise the record and its files are deleted.
        val deleteFiles = receipt.files.none { file ->
            file.localFile != null && attachments.any { it.localFile == file.localFile }
        }
        // Pending-send removal runs on the caller's dispatcher, after the main-thread update.
        pendingSendStore.remove(identity.key, instance, session, receipt.id, deleteFiles)
    }

    internal suspend fun applyExactSendReceipt(
        instance: Int,
        session: String,
        receipt: SendReceipt,
        command: JSONObject,
        gen: Long,
        identity: Settings.AuthSnapshot,
    ) {
        // Results for another session or identity are ignored.
        if (gen != generation.session || !settings.isCurrent(identity)) return
        val commandId = command.optInt("id")
        // A command without a positive id leaves the receipt uncertain and only clears sending
        // with a notice.
        if (commandId <= 0) {
            updateState {
                it.copy(
                    sending = false,
                    notice = "\u56de\u6267\u7f3a\u5c11\u547d\u4ee4\u7f16\u53f7\uff0c\u7ed3\u679c\u4ecd\u5f85\u786e\u8ba4",
                )
            }
            return
        }
        // cancelled and failed are kept as they are; any other status counts as submitted.
        val commandStatus = when (command.optString("status")) {
            "cancelled" -> "cancelled"
            "failed" -> "failed"
            else -> "submitted"
        }
        // The receipt takes the command id and phase, then the readback removes it.
        updateState { s ->
            s.copy(
                sending = false,
                sendReceipts = s.sendReceipts.map {
                    if (it.id == receipt.id) it.copy(commandId = commandId, phase = commandStatus) else it
                },
            )
        }
        acceptSendReadback(instance, session, receipt, gen, identity)
        receiptCache[receiptKey(instance, session)] = state.value.sendReceipts
        // The queue reloads so the new command shows.
        loadCommands()
    }

    fun dismissSendReceipt(receiptId: String) {
        // Without an open session nothing is dismissed.
        val instanceId = state.value.instance?.id ?: 0
        val sessionId = state.value.session?.id ?: return
        val receipts = state.value.sendReceipts.filter { it.id != receiptId }
        // The cache and state drop the receipt at once; the persisted record is removed on IO.
        receiptCache[receiptKey(instanceId, sessionId)] = receipts
        state.value = state.value.copy(sendReceipts = receipts, notice = "")
        val identity = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            pendingSendStore.remove(identity.key, instanceId, sessionId, receiptId)
        }
    }

    /**
     * Actions that resend an uncertain send, interrupt the running command, confirm a stop,
     * and toggle or set the queue's paused state.
     * Members used here but declared elsewhere in this class:
     *
     *   suspend fun updateState(block: (AppState) -> AppState)
     *   fun loadInstances()
     *   suspend fun loadHistory(first: Boolean)
     *   fun loadCommands(array: JSONArray? = null, l: Long = 0L)
     *   suspend fun applyExactSendReceipt(instance: Int, session: String, receipt: SendReceipt,
     *           command: JSONObject, gen: Long, identity: Settings.AuthSnapshot)
     *   fun notice(text: String)
     */
    fun resendUncertain(receipt: SendReceipt) {
        // Resend needs an open session, no send in flight and the receipt still uncertain.
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        if (state.value.sending || state.value.sendReceipts.none { it.id == receipt.id && it.phase == "uncertain" }) return
        // Receipts without a request id cannot be matched on the server, so only a notice is
        // shown.
        val clientRequestId = receipt.clientRequestId
            ?: return notice("旧版回执没有请求编号，不能安全重试；请先人工核验原命令")
        val gen = generation.session
        val identity = settings.snapshot()
        // sending blocks other sends while the check runs.
        state.value = state.value.copy(error = "", sending = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // The server is asked first whether a command with this request id exists.
                val existing = api.commandReceipt(instance.id, session.id, clientRequestId)
                check(gen == generation.session && settings.isCurrent(identity)) { "登录身份或会话已变化" }
                // The resend proceeds only while the session and identity are unchanged, the
                // server supports idempotent retry, and the original command was not withdrawn.
                check(existing.optBoolean("idempotency_supported")) { "服务器尚不支持安全重试，请先核验" }
                check(!existing.optBoolean("withdrawn")) { "原命令已删除，不会重新执行" }
                // Sends again under the same request id only when the server has no record of the command.
                existing.optJSONObject("command") ?: api.sendCommand(
                    instance.id, session.id, receipt.text,
                    JSONArray().also { files -> receipt.files.forEach { files.put(it.toJson()) } },
                    receipt.mode, clientRequestId
                )
            }.onSuccess { command ->
                if (gen == generation.session && settings.isCurrent(identity)) {
                    // The command found or created is applied as the receipt's exact result.
                    applyExactSendReceipt(instance.id, session.id, receipt, command, gen, identity)
                }
            }.onFailure { error ->
                if (gen == generation.session) updateState {
                    // On failure the receipt keeps its request id; no new id is generated.
                    it.copy(sending = false, error = "重试结果待确认：${error.message}；未生成新的请求编号")
                }
            }
        }
    }

    /** Pauses the queue, then asks the engine to interrupt the current run. */
    fun interrupt() {
        // Needs an open session and no stop already in flight or awaiting confirmation.
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        if (state.value.interrupting || state.value.stopPending) return
        val gen = generation.session
        // interrupting blocks repeated stops while the requests run.
        state.value = state.value.copy(interrupting = true, notice = "正在请求停止…", error = "")
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // The queue is paused before the interrupt, so no queued command starts after the
                // stop.
                api.pauseQueue(instance.id, session.id)
                api.engineInterrupt(instance.id, session.id)
            }.onSuccess {
                if (gen != generation.session) return@launch
                // On success the stop stays pending until confirmStopIfIdle sees no running
                // command.
                updateState { it.copy(interrupting = false, stopPending = true, notice = "已请求停止，队列已暂停；等待引擎确认") }
                loadCommands(); loadHistory(false); loadInstances()
            }.onFailure { error ->
                if (gen != generation.session) return@launch
                // On failure the stop also stays pending, with an error saying the outcome is
                // unconfirmed; the request is not repeated automatically.
                updateState { it.copy(interrupting = false, stopPending = true, error = "停止结果待确认：${error.message}；队列可能已暂停，不会自动重复请求") }
                loadCommands(); loadInstances()
            }
        }
    }

    fun verifyStop() {
        // Reloads commands and instances so confirmStopIfIdle can settle a pending stop.
        loadCommands(); loadInstances()
    }

    fun retryStopExplicitly() {
        // A retry is allowed only after a stop is pending and none is in flight.
        if (!state.value.stopPending || state.value.interrupting) return
        // Clearing stopPending lets interrupt pass its guard.
        state.value = state.value.copy(stopPending = false)
        interrupt()
    }

    /**
     * A stop is confirmed only when no session group activity and no running command remain; an
     * unconfirmed-stop error is cleared, other errors stay.
     */
    private suspend fun confirmStopIfIdle() = updateState { s ->
        if (s.stopPending && !s.currentSessionGroupActive() && s.commands.none { it.running }) {
            s.copy(
                stopPending = false, interrupting = false, notice = "已确认当前会话停止；队列保持现状",
                error = if (s.error.startsWith("停止结果待确认")) "" else s.error
            )
        } else s
    }

    fun toggleQueue() {
        // Worked example: with no paused queued command the queue pauses; with one or more it
        // resumes.
        val intent = state.value.commands.none { it.queued && it.paused }
        setQueuePaused(intent)
    }

    fun setQueuePaused(paused: Boolean) {
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val gen = generation.session; val identity = settings.snapshot()
        // No action while another queue action runs or the session is read-only.
        if (state.value.queueBusy || state.value.readOnly()) return
        val expectedPaused = state.value.queueTargetPaused != null
        // A target left by an earlier request takes precedence over the new choice.
        val submittedPaused = state.value.queueTargetPaused ?: paused
        // The epoch increment invalidates loadCommands reads already in flight.
        val requestEpoch = ++queueControlEpoch
        state.value = state.value.copy(queueBusy = true, queueTargetPaused = submittedPaused, error = "")
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // A later queue choice raises the epoch again and fails this one before any
                // request.
                check(queueControlEpoch == requestEpoch) { "更晚选择已替代本次队列操作" }
                if (submittedPaused) api.pauseQueue(instance.id, session.id)
                else api.resumeQueue(instance.id, session.id)
            }.onSuccess {
                // Results apply only for the same session and identity; success clears the target
                // and reloads.
                if (gen == generation.session && settings.isCurrent(identity)) {
                    updateState {
                        it.copy(
                            queueBusy = false, queueTargetPaused = null,
                            error = if (expectedPaused) "已按最终意愿处理，请核验状态"
                                else if (submittedPaused) "队列已暂停发送" else "队列已恢复"
                        )
                    }
                    loadCommands(); loadInstances()
                }
            }.onFailure { error ->
                if (gen == generation.session && settings.isCurrent(identity)) {
                    updateState {
                        it.copy(queueBusy = false, error = "${error.message}；队列${if (submittedPaused) "暂停" else "恢复"}结果待确认，请核验状态")
                    }
                    loadCommands(); loadInstances()
                }
            }
        }
    }

    fun runCommandNow(command: Command) {
        // Needs a queued command, no queue action in flight and a writable session.
        if (state.value.queueBusy || !command.queued || state.value.readOnly()) return
        // The command must still be queued in the current list.
        val target = state.value.commands.firstOrNull { it.id == command.id && it.queued } ?: return
        val session = generation.session
        val signature = settings.snapshot()
        state.value = state.value.copy(queueBusy = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.runQueuedNow(target.id, signature) }
                .onSuccess {
                    // Results from an older session or another account are dropped.
                    if (session != generation.session || !settings.isCurrent(signature)) return@launch
                    updateState { current ->
                        current.copy(
                            queueBusy = false,
                            notice = "已请求发送这条命令，正在核验状态",
                        )
                    }
                    loadCommands()
                }
                .onFailure { error ->
                    if (session != generation.session || !settings.isCurrent(signature)) return@launch
                    updateState { current ->
                        current.copy(
                            queueBusy = false,
                            queueSyncError = "立即发送结果待确认：${error.message}；不会自动重发",
                        )
                    }
                    loadCommands()
                }
        }
    }

    fun moveQueuedCommand(command: Command, up: Boolean) {
        // Only queued commands can be moved.
        if (!command.queued) return
        val session = generation.session
        state.value = state.value.copy(queueBusy = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.moveQueuedCommand(command.id, up) }
                .onSuccess {
                    // The result is applied only for the same session generation; either outcome
                    // reloads the queue.
                    if (session != generation.session) return@launch
                    updateState { current -> current.copy(queueBusy = false, notice = "队列顺序已更新") }
                    loadCommands()
                }
                .onFailure { error ->
                    if (session != generation.session) return@launch
                    updateState { current ->
                        current.copy(
                            queueBusy = false,
                            queueSyncError = "队列顺序待核验：${error.message}；不会自动重发",
                        )
                    }
                    loadCommands()
                }
        }
    }

    fun loadEditableCommand(
        command: Command,
        onReady: (String, List<CommandFile>, ModelChoice?) -> Unit,
    ) {
        val session = generation.session
        viewModelScope.launch(Dispatchers.IO) {
            // The server's editable copy of the command is read.
            runCatching { api.editableCommand(command.id) }
                .onSuccess { payload ->
                    if (session != generation.session) return@launch
                    val text = payload.optString("editable_text")
                    val files: List<CommandFile> = payload.optJSONArray("editable_files")?.let { array ->
                        (0 until array.length()).map { index ->
                            val item = array.getJSONObject(index)
                            CommandFile(item.optString("name"), item.optString("mime"), item.optLong("size"))
                        }
                    } ?: emptyList()
                    // The payload must name the requested command; otherwise a queue sync error is
                    // shown.
                    if (payload.optInt("id") == command.id)
                        withContext(Dispatchers.Main) {
                            // onReady runs on Main and only while the session generation is
                            // unchanged.
                            if (session == generation.session) {
                                val model = payload.optJSONObject("editable_model")?.let(ModelChoice::from)
                                onReady(text, files, model)
                            }
                        }
                    else updateState { current -> current.copy(queueSyncError = "命令原件读取结果无效，请重新核验。") }
                }
                .onFailure { error ->
                    if (session != generation.session) return@launch
                    updateState { current -> current.copy(queueSyncError = error.message ?: "命令原件读取失败，请重新核验。") }
                }
        }
    }

    fun saveEditableCommand(command: Command, text: String, files: List<CommandFile>, model: ModelChoice?) {
        // Needs a queued command, no queue action in flight and a writable session.
        if (state.value.queueBusy || !command.queued || state.value.readOnly()) return
        val session = generation.session
        val snapshot = settings.snapshot()
        // The epoch increment invalidates queue reads already in flight, as in setQueuePaused.
        queueControlEpoch += 1L
        state.value = state.value.copy(queueBusy = true)
        viewModelScope.launch(Dispatchers.IO) {
            saveEditableCommand(command, files, text, model, session, snapshot)
        }
    }

    fun cancelCommand(command: Command) {
        val generationSnapshot = generation.session
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val snapshot = settings.snapshot()
        // Only queued or withdrawable commands can be cancelled.
        if (!command.queued && !command.canWithdraw) return
        viewModelScope.launch(Dispatchers.IO) {
            val cancel = runCatching { api.cancelCommand(command.id) }
            cancel.onSuccess {
                if (generationSnapshot != generation.session) return@launch
                updateState { it.copy(notice = "命令已撤回，不会发送到会话") }
                loadCommands()
            }.onFailure { error ->
                if (generationSnapshot != generation.session) return@launch
                // On failure the command is looked up by its client request id; a blank id skips
                // the lookup.
                val receipt = if (command.clientRequestId.isBlank()) null else runCatching {
                    api.commandReceipt(instance.id, session.id, command.clientRequestId)
                        .optJSONObject("command")
                }.getOrNull()
                if (generationSnapshot != generation.session || !settings.isCurrent(snapshot)) return@launch
                // A server status of cancelled means the withdrawal happened despite the error, so
                // a notice replaces the error.
                val cancelled = receipt?.optString("status") == "cancelled"
                updateState {
                    it.copy(
                        error = if (cancelled) "" else "撤回结果待确认：${error.message}；不会自动重发",
                        notice = if (cancelled) "已核验原命令撤回" else it.notice,
                    )
                }
                loadCommands()
            }
        }
    }

    fun dismissFailure() {
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val generationSnapshot = generation.session
        viewModelScope.launch(Dispatchers.IO) {
            // The dismissed count from the server decides whether a notice is shown.
            runCatching { api.dismissFailure(instance.id, session.id) }.onSuccess {
                if (generationSnapshot != generation.session) return@launch
                val dismissed = it.optInt("dismissed")
                updateState { current ->
                    current.copy(
                        notice = if (dismissed > 0) "已清理 $dismissed 条历史失败记录" else current.notice,
                    )
                }
                loadCommands()
            }.onFailure { throwable ->
                if (generationSnapshot != generation.session) return@launch
                updateState { it.copy(error = throwable.message ?: "操作失败") }
            }
        }
    }

    fun setSessionRetention(session: Session, action: String) {
        val instance = state.value.instance ?: return
        val sessionSnapshot = generation.session
        val snapshot = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            // Retention changes run under the captured session generation and identity.
            setSessionRetentionTask(sessionSnapshot, snapshot, instance, session, action)
        }
    }

    fun moveSessionDirectory(path: String) {
        if (state.value.instance == null) return
        val session = state.value.session ?: return
        // Single-flight: a move that is busy or awaiting verification blocks another.
        if (sessionDirectory.busy || sessionDirectory.pending.isNotBlank()) return

        val sessionSnapshot = generation.session
        val snapshot = settings.snapshot()
        // The busy state is set before the launch.
        sessionDirectory = SessionDirectoryState(busy = true)
        viewModelScope.launch(Dispatchers.IO) {
            AppViewModelMoveSessionDirectory(sessionSnapshot, this@AppViewModel, snapshot, path, session).run()
        }
    }

    /**
     * The pending path is the default, so a move awaiting verification is checked without passing
     * it again.
     */
    fun verifySessionDirectory(path: String = sessionDirectory.pending) {
        val session = state.value.session ?: return
        if (path.isBlank()) return
        val sessionSnapshot = generation.session
        val snapshot = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) { verifySessionDirectory(sessionSnapshot, snapshot, session, path) }
    }

    /**
     * Backing cells for transportEngine, transportBridge and nativeMcp; each starts empty or with
     * a default status.
     */
    private val transportEngineCell: MutableState<List<TransportSample>> = mutableStateOf(emptyList())

    private val transportBridgeCell: MutableState<List<TransportSample>> = mutableStateOf(emptyList())

    private val nativeMcpCell: MutableState<NativeMcpStatus> = mutableStateOf(NativeMcpStatus())

    fun readTransportDiagnostics() {
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val sessionSnapshot = generation.session
        val snapshot = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            // Diagnostics are read under the captured session generation and identity.
            runTransportDiagnostics(sessionSnapshot, snapshot, instance, session)
        }
    }

    // Reads the native MCP status for the session and hands it to onResult with a detail line.
    fun readNativeMcpStatus(sessionId: String, onResult: (NativeMcpStatus?, String) -> Unit) {
        // The callback decides what to show; the session id is passed explicitly rather than taken
        // from the open session.
        val sessionSnapshot = generation.session
        val snapshot = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            runNativeMcpStatus(sessionSnapshot, snapshot, sessionId, onResult)
        }
    }

    // This file shows part of the class AppViewModel. This part holds the artifact
    // download and delete actions and the state they keep while they run.
    // Used here, declared in other parts:
    //   suspend fun updateState(block: (AppState) -> AppState)
    //   fun loadArtifacts()
    // 在线产物下载：会话已切换则不交付。
    fun downloadArtifact(artifact: Artifact, onReady: (File) -> Unit) {
        // Only one download at a time; a second call returns while one runs.
        if (artifactDownloadId.value != null) return
        artifactDownloadId.value = artifact.id
        artifactDownloadBytes.value = 0L
        artifactCancelled = false
        // Downloads go to a cache subdirectory, created if missing.
        val dir = File(getApplication<Application>().cacheDir, "oa-artifacts").apply { mkdirs() }
        val capturedSession = generation.session
        viewModelScope.launch(Dispatchers.IO) {
            try {
                updateState { it.copy(error = "") }
                // File(name).name keeps only the last path element. Example: id 9 and name
                // "../a/report.pdf" give "9-report.pdf" inside the directory.
                val target = File(dir, "${artifact.id}-${File(artifact.name).name}")
                val result = downloadArtifactBlock(artifact, target, capturedSession)
                when {
                    result.isSuccess -> {
                        val file = result.getOrThrow()
                        // A result for a session that is no longer open is dropped; onReady runs
                        // on Main after a second check.
                        if (capturedSession == generation.session) {
                            updateState { it.copy(notice = "已下载：${artifact.name}") }
                            withContext(Dispatchers.Main) {
                                if (capturedSession == generation.session) onReady(file)
                            }
                        }
                    }
                    result.exceptionOrNull() == null -> Unit
                    // Failures after a session switch are silent.
                    capturedSession != generation.session -> Unit
                    else -> updateState {
                        // A cancelled download shows a cancellation notice instead of an error.
                        val text = if (artifactCancelled) "" else result.exceptionOrNull()?.message ?: "下载失败"
                        it.copy(error = text, notice = if (artifactCancelled) "下载已取消" else it.notice)
                    }
                }
            } finally {
                artifactCall = null
                // NonCancellable lets the slot be released even when the scope is being cancelled.
                withContext(NonCancellable + Dispatchers.Main) {
                    artifactDownloadId.value = null
                }
            }
        }
    }

    // 删除前先确认产物仍在当前会话的产物列表中。
    fun deleteArtifact(artifact: Artifact) {
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val capturedSession = generation.session
        viewModelScope.launch(Dispatchers.IO) {
            // The current artifact list is read first; a read failure stops the delete.
            val manifest = runCatching { api.artifacts(instance.id, session.id) }
            if (manifest.isFailure) {
                updateState { it.copy(error = "读取产物列表失败，无法删除") }
                return@launch
            }
            val current = manifest.getOrThrow()
            // The artifact must still be listed; otherwise an error says it no longer exists.
            val stillExists = (0 until current.length()).any { current.getJSONObject(it).optInt("id") == artifact.id }
            if (!stillExists) {
                updateState { it.copy(error = "产物不存在或已删除") }
                return@launch
            }
            val result = runCatching { api.deleteArtifact(artifact.id, "手机端删除会话产物") }
            when {
                result.isSuccess -> {
                    if (capturedSession != generation.session) return@launch
                    // Success reloads the artifact list for the same session.
                    loadArtifacts()
                }
                result.exceptionOrNull() != null -> {
                    if (capturedSession != generation.session) return@launch
                    updateState { it.copy(error = result.exceptionOrNull()?.message ?: "删除失败") }
                }
            }
        }
    }

    fun deleteArtifacts(ids: List<Int>, reason: String) {
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        // An empty id list does nothing.
        if (ids.isEmpty()) return
        val gen = generation.session
        state.value = state.value.copy(busy = true, error = "")
        viewModelScope.launch(Dispatchers.IO) {
            val before = runCatching { api.artifacts(instance.id, session.id) }
            if (before.isFailure) {
                updateState { it.copy(busy = false, error = "读取产物列表失败，无法删除") }
                return@launch
            }
            val existing = before.getOrThrow().let { arr ->
                (0 until arr.length()).map { arr.getJSONObject(it).optInt("id") }.toSet()
            }
            // All ids must still exist, or nothing is deleted.
            if (!ids.all { it in existing }) {
                updateState { it.copy(busy = false, error = "部分产物已不存在，请刷新后重试") }
                return@launch
            }
            // One id uses the single delete; several use the batch delete.
            val result = if (ids.size == 1) {
                runCatching { api.deleteArtifact(ids.first(), reason) }
            } else {
                runCatching { api.deleteArtifacts(ids, reason) }
            }
            if (result.isSuccess) {
                if (gen != generation.session) return@launch
                updateState { it.copy(busy = false, notice = if (ids.size == 1) "已删除产物" else "已删除 ${ids.size} 个产物") }
                loadArtifacts()
            }
            result.onFailure { e ->
                if (gen != generation.session) return@launch
                // The deletion may still have happened on the server; reload before reporting.
                loadArtifacts()
                // The reload runs before the error, since the deletion may still have happened.
                updateState { it.copy(busy = false, error = "删除结果待核验：${e.message}") }
            }
        }
    }

    fun downloadUpdate() {
        val update = state.value.update ?: return
        // A download already running blocks another.
        if (state.value.downloading) return
        state.value = state.value.copy(error = "", downloading = true, downloadProgress = 0)
        viewModelScope.launch {
            // Progress callbacks write the percentage into the state.
            UpdateInstaller.downloadAndInstall(getApplication(), update.apkUrl, update.sha256) { percent ->
                state.value = state.value.copy(downloadProgress = percent)
            }.onFailure {
                // A failure clears the downloading flag and shows a notice instead of an error.
                state.value = state.value.copy(downloading = false, notice = "更新失败：${it.message}")
                return@launch
            }
            // Unlock the button; tell the user to allow installing unknown apps if that is still needed.
            state.value = state.value.copy(
                downloading = false,
                notice = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                    !getApplication<Application>().packageManager.canRequestPackageInstalls()
                ) {
                    "请允许本应用「安装未知应用」权限后，再点一次更新"
                } else {
                    // On API 26 and above, missing install permission produces a notice asking for
                    // it; otherwise the installer's launched notice is shown.
                    UpdateInstaller.INSTALL_LAUNCHED_NOTICE
                },
            )
        }
    }

    fun notice(text: String) {
        // Replaces the notice; the error is left as it is.
        state.value = state.value.copy(notice = text)
    }

    /** Clears the global notice unless it is already blank. */
    fun clearNotice() {
        // A blank notice skips the state write and the recomposition.
        if (state.value.notice.isBlank()) return
        state.value = state.value.copy(notice = "")
    }

    /**
     * Lifecycle gate. On entering the foreground, check for updates, restore login and sessions
     * where they are missing and sync immediately; on leaving, stop polling.
     */
    fun setForeground(foreground: Boolean) {
        // Only a real change of foreground acts; repeated calls do nothing.
        val changed = inForeground != foreground
        inForeground = foreground
        if (!changed) return
        if (foreground) {
            // Read recovery pauses in the background and resumes in the foreground.
            readRecovery.resume()
        } else {
            readRecovery.pause()
        }
        if (foreground) {
            checkUpdate(silent = true)
            // A login without instances is restored again.
            if (state.value.loggedIn && state.value.instances.isEmpty()) {
                restoreRememberedLogin()
            }
            // The session list refreshes only once an instance and workspace are known.
            if (state.value.loggedIn && state.value.instance != null && state.value.workspace.isNotBlank()) {
                loadSessions(refreshOnly = true)
            }
            // The retry delay is cleared so history loads right away.
            historyRetryAt = 0L
            refreshNow()
            // List status sync runs only when the chat is hidden.
            if (!chatVisible) syncSessionListStatus()
            // Polling restarts only with an open session; in the background it stops.
            if (state.value.session != null) startPolling()
        } else {
            stopPolling()
        }
    }

    /**
     * The network has just become available. Repair what is missing: a pending identity,
     * the instance list, or an incomplete session list, then refresh. Only acts while the
     * app is in the foreground.
     */
    fun onNetworkRestored() {
        // Only acts in the foreground.
        if (!inForeground) return
        readRecovery.resume()
        historyRetryAt = 0L
        // A pending independent identity is resumed first when not logged in.
        if (!state.value.loggedIn && settings.pendingIndependentUid > 0) {
            resumePendingIdentity()
        }
        if (!state.value.loggedIn) return
        // Without instances the login is restored; with an incomplete list or no workspace only
        // the sessions refresh.
        if (state.value.instances.isEmpty()) {
            restoreRememberedLogin()
        } else if (!state.value.sessionsComplete || state.value.workspace.isBlank()) {
            loadSessions(refreshOnly = true)
        }
        refreshNow()
    }

    /** Manually retry a failed history sync: clears the retry delay and the error, then re-fetches. */
    fun retrySync() {
        // Clearing the delay lets the poll loop retry history in its next round as well.
        historyRetryAt = 0L
        state.value = state.value.copy(error = "")
        refreshNow()
    }

    /** Immediate sync of the open session; no-op outside an open session. */
    private fun refreshNow() {
        // Without an open instance and session there is nothing to refresh.
        if (state.value.instance == null || state.value.session == null) return
        val session = generation.session
        viewModelScope.launch(Dispatchers.IO) {
            repeat(6) { round ->
                if (!isActive || session != generation.session) return@launch
                // Worked numbers: up to 6 rounds, 1.5 seconds apart, about 7.5 seconds of fast
                // refresh, stopping early on cancellation or a session switch.
                runRefreshNow(session, this)
                if (!isActive || session != generation.session) return@launch
                kotlinx.coroutines.delay(1_500)
            }
        }
    }

    /** (Re)start the background sync loop, cancelling any previous one. */
    fun startPolling() {
        // A new loop always replaces any running one.
        stopPolling()
        pollJob = viewModelScope.launch(Dispatchers.IO) {
            // Shared between the loop and its child jobs, so tick times are atomic.
            val statusTickAt = AtomicLong(0)
            val commandTickAt = AtomicLong(0)
            val chatSyncState = Ref.ObjectRef<Job?>()
            var historyJob: Job? = null
            var chatJob: Job? = null
            var statusJob: Job? = null

            // Kick off the first load right away instead of waiting a full cycle.
            launch { pollLiveText(this) }
            // The loop runs until stopPolling cancels it.
            while (isActive) {
                // Only idle-wait while the app is in the background.
                if (!inForeground) {
                    // In the background the loop only waits 6 seconds and checks again.
                    delay(6_000L)
                    continue
                }
                val session = generation.session
                val instance = state.value.instance?.id
                val sessionGroupActive = state.value.currentSessionGroupActive()
                // History loads when the chat is visible, the retry time has passed, no history
                // load or sync runs, and at least 900 ms passed since the last sync.
                if (chatVisible &&
                    System.currentTimeMillis() >= historyRetryAt &&
                    historyJob?.isActive != true &&
                    !state.value.historySyncing &&
                    System.currentTimeMillis() - state.value.lastSyncedAt >= 900L
                ) {
                    historyJob = launch { pollHistory() }
                }
                // One chat round at a time runs with the instance, session and group activity
                // captured in this round.
                if (chatVisible && chatJob?.isActive != true) {
                    chatJob = launch {
                        pollRound(
                            this@AppViewModel,
                            instance,
                            session,
                            sessionGroupActive,
                            commandTickAt,
                            statusTickAt,
                            chatSyncState
                        )
                    }
                }
                // Status syncs at most every 10 seconds, and only for the session generation of
                // this round.
                if (statusJob?.isActive != true &&
                    System.currentTimeMillis() - statusTickAt.get() >= 10_000L
                ) {
                    statusTickAt.set(System.currentTimeMillis())
                    statusJob = launch { if (session == generation.session) syncSessionListStatus() }
                }
                // Update check runs at most every 30 minutes.
                if (System.currentTimeMillis() - lastUpdateCheckAt >= 1_800_000L) {
                    // The check runs on Main.
                    withContext(Dispatchers.Main) { checkForUpdates() }
                }
                // Poll faster while work is in flight.
                val active = state.value.sending ||
                    state.value.commands.any { it.running || it.queued } ||
                    state.value.currentSessionGroupActive() ||
                    System.currentTimeMillis() < commandTickAt.get()
                // The wait is shorter while work is in flight, as decided by PollingCadence.
                delay(PollingCadence.delayMillis(active))
            }
        }
    }

    fun stopPolling() {
        // Cancelling the loop also cancels its child jobs.
        pollJob?.cancel()
        pollJob = null
    }

    override fun onCleared() {
        // The download and preview are cancelled and polling stopped when the view model is
        // cleared.
        cancelArtifactDownload()
        historyPreviewJob?.cancel()
        super.onCleared()
        stopPolling()
    }

    /**
     * Identifies one new-session model menu by instance, instance generation, identity and group;
     * readNewSessionModels compares by reference, so a copy counts as a new menu.
     */
    internal data class NewModelScope(
        val instance: Int,
        val gen: Long,
        val identity: Settings.AuthSnapshot,
        val group: String?,
    )
}
