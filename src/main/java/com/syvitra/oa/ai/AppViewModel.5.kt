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
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = Settings(application)
    private val api = Api(application, settings) { expireLogin(settings.snapshot()) }
    val state: MutableState<AppState> = mutableStateOf(AppState(baseUrl = settings.baseUrl))
    private var rawMessages: List<JSONObject> = emptyList()
    private val receiptCache: MutableMap<String, List<SendReceipt>> = ConcurrentHashMap()
    private val generation = SessionSync.Generation()
    private val readRecovery = ReadRecoveryScheduler()
    private val instancesGate = RefreshGate()
    private var expandedHistory = false
    private var historyJob: Job? = null
    private var historyPreviewJob: Job? = null
    private var olderJob: Job? = null
    private var messageCursor: String? = null
    private var notificationTarget: Pair<Int, String>? = null
    @Volatile
    private var verifiedCatalog: Triple<String, Int, Map<String, Long>>? = null

    fun loadInstances() {
        if (state.value.loggedIn) viewModelScope.launch(Dispatchers.Main) {
            recordHumanActivity()
        }
        val instanceGeneration = generation.account
        // When the gate refuses entry for this account generation, nothing is launched, so
        // repeated calls don't start overlapping instance loads.
        if (!instancesGate.enter(instanceGeneration)) return
        // Taken before the request so a response that arrives after the login changed is dropped.
        val authSnapshot = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            try {
            updateState { it.copy(loading = true, error = "") }
            runCatching { api.instances() }.onSuccess {
                // Results from an earlier account generation are discarded instead of overwriting
                // the newer account's state.
                if (instanceGeneration != generation.account) return@onSuccess
                if (!settings.isCurrent(authSnapshot)) return@onSuccess
                readRecovery.succeeded("instances", instanceGeneration.toString())
                val instances = (0 until it.length()).map { index -> Instance.from(it.getJSONObject(index)) }
                val preferred = settings.lastInstanceId
                // Prefer the notification target, then the current instance, then the last used one, then the first.
                val notificationTarget = notificationTarget
                var current = instances.firstOrNull { notificationTarget != null && it.id == notificationTarget.first }
                if (current == null) {
                    val previous = state.value.instance
                    current = instances.firstOrNull { previous != null && it.id == previous.id }
                    if (current == null) current = instances.firstOrNull { it.id == preferred } ?: instances.firstOrNull()
                }
                val selected = current
                updateState { state -> state.copy(instances = instances, instance = selected, loading = false) }
                // With an empty list nothing is selected, and sessions are not loaded.
                if (selected != null) { settings.lastInstanceId = selected.id; loadSessions() }
            }.onFailure { error ->
                if (instanceGeneration != generation.account) return@onFailure
                // Transient errors leave the error text blank because recoverRead schedules a
                // retry.
                updateState { it.copy(loading = false, error = if (ReadRetryPolicy.transient(error)) "" else error.message ?: "读取实例失败") }
                // The retry runs only while the account generation and login are still the ones
                // this load started with.
                recoverRead("instances", instanceGeneration.toString(), error,
                    { instanceGeneration == generation.account && settings.isCurrent(authSnapshot) },
                    ::loadInstances)
            }
            } finally {
                // Released in finally so a failure or cancellation never leaves the gate held for
                // this generation.
                instancesGate.leave(instanceGeneration)
            }
        }
    }

    fun selectInstance(instance: Instance) {
        // Reselecting the current instance keeps its loaded messages and sessions.
        if (state.value.instance?.id == instance.id) return
        // Bumped before the reset so in-flight instance-scoped work sees a stale generation and
        // drops its results.
        generation.bumpInstance()
        historyJob?.cancel()
        olderJob?.cancel()
        historyPreviewJob?.cancel()
        verifiedCatalog = null
        rawMessages = emptyList()
        messageCursor = null
        expandedHistory = false
        settings.lastInstanceId = instance.id
        state.value = state.value.copy(instance = instance, messages = emptyList(), usersOnline = emptyMap(), snapshot = null, allSessions = emptyList(), sessions = emptyList(), highSessions = emptyList(), messagesLoading = false, selectedId = "", modelId = "", participantIds = emptyList(), typing = false, pendingUserMessage = null, historyPreviewLoading = false, historyPreviewError = null, hasOlder = false, loadingOlder = false, olderError = null, userScrolledUp = false, fileDraft = emptyList(), draftLoading = false, draftSaveFailed = false, sessionRefreshing = true, conversationMode = false, draft = "", attachments = emptyList(), sending = false, swipeSessionId = "")
        stopPolling()
        loadSessions()
    }

    // Logs out only when the list's identity lost its cookie in exactly the next auth epoch.
    private suspend fun expireListIdentity(auth: Settings.AuthSnapshot, instanceGeneration: Long): Boolean = withContext(Dispatchers.Main) {
        val current = settings.snapshot()
        if (instanceGeneration != generation.instance || auth.cookie.isNullOrBlank() || current.key != auth.key || current.epoch != auth.epoch + 1 || !current.cookie.isNullOrBlank()) return@withContext false
        stopPolling()
        // Bumping the account generation makes pending instance loads discard their results.
        generation.bumpAccount()
        NativeNotifications.clear(getApplication())
        receiptCache.clear()
        // Replaces the whole state, keeping only the base URL and the expiry message.
        state.value = AppState(baseUrl = settings.baseUrl, error = "登录已失效，请重新登录")
        true
    }

}
