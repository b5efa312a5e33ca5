package com.syvitra.oa.ai

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * 100 MiB is 104,857,600 bytes. It caps both a single attachment and the sum of all
         * pending attachments.
         */
        const val MAX_ATTACHMENT_TOTAL_BYTES = 100L * 1024 * 1024
    }
    val settings = Settings(application)
    private val generation = SessionSync.Generation()
    private var inForeground = false
    private var notificationTarget: Pair<Int, String>? = null
    /**
     * Bumping the account first invalidates in-flight work before logout is scheduled for the new
     * account generation.
     */
    val api = Api(settings) { site ->
        generation.bumpAccount()
        scheduleLogout(settings.csrfToken, generation.account, site)
    }
    val state: MutableState<AppState> = mutableStateOf(AppState(baseUrl = settings.baseUrl))

    fun openNotification(instanceId: Int, sessionId: String, identityKey: String) {
        // Ignores targets whose data identity differs from the current settings key, so a
        // notification from another identity never switches instance.
        if (instanceId <= 0 || sessionId.isBlank() ||
            DirectConnections.dataIdentity(settings.snapshot().key) != DirectConnections.dataIdentity(identityKey)
        ) return
        // The target and instance are stored even when logged out. Only the navigation below waits
        // for login.
        notificationTarget = instanceId to sessionId
        settings.lastInstanceId = instanceId
        if (!state.value.loggedIn) return
        val instance = state.value.instances.firstOrNull { it.id == instanceId }
        // If the instance is not loaded, the list is reloaded. If it is loaded but not selected,
        // it is selected. Otherwise only its sessions are refreshed.
        if (instance == null || state.value.instance?.id != instanceId) {
            instance?.let { selectInstance(it) } ?: loadInstances()
        } else loadSessions()
    }
    fun consumeChatNavigation() {
    state.value = state.value.copy(
        chatNavigation = null
    )
    }

    /**
     * Captures the generation when called, so a result that arrives after an account or session
     * bump is dropped on the main thread instead of overwriting newer state.
     */
    private suspend fun updateState(block: AppState.() -> AppState) {
        val generation = generation.copy()
        withContext(Dispatchers.Main) {
            if (generation.isCurrent()) state.value = state.value.block()
        }
    }

    private val readRecovery = ReadRecoveryScheduler(viewModelScope)
    private val attachmentReads = mutableMapOf<Long, Int>()
    private var reconnectingIndependent: Job? = null
    private var restoringLogin: Job? = null
    private fun recoverRead(
        lane: String,
        token: String,
        error: Throwable,
        eligible: () -> Boolean,
        action: () -> Unit
    ) = readRecovery.failed(lane, token, error, { inForeground && eligible() }, action)

    private fun resumePendingIdentity() {
        // Skips when a resume is already running, no pending uid exists, or a session cookie is
        // present.
        if (reconnectingIndependent?.isActive == true || settings.pendingIndependentUid <= 0) return
        if (!settings.sessionCookie.isNullOrBlank()) return
        val account = generation.account
        val uid = settings.pendingIndependentUid
        state.value = state.value.copy(
            independent = true,
            error = "",
            notice = "正在续接独立AI身份；原草稿和未确认提交保留，不会重发"
        )
        reconnectingIndependent = viewModelScope.launch(Dispatchers.IO) {
            val job = coroutineContext[Job]
            val result = runCatching { api.resumeIndependentConnection() }
            withContext(Dispatchers.Main) {
                applyIndependentResume(this, job, account, result, uid)
            }
        }
    }
    fun resumeAppIdentity() {
        // Bumping and cancelling first makes results from older restore or resume jobs stale.
        generation.bumpAccount()
        restoringLogin?.cancel()
        restoringLogin = null
        reconnectingIndependent?.cancel()
        reconnectingIndependent = null
        if (settings.sessionCookie.isNullOrBlank() || settings.csrfToken.isBlank()) {
        state.value = AppState(settings.baseUrl)
            resumePendingIdentity(); return
        }
        state.value = state.value.copy(
            currentUser = settings.lastUserName,
            loggedIn = true,
            error = ""
        )
        restoreRememberedLogin()
    }
    fun resumeUnifiedLogin() {
        if (settings.sessionCookie.isNullOrBlank() || settings.csrfToken.isBlank()) return
        generation.bumpAccount()
        restoringLogin?.cancel()
        restoringLogin = null
        state.value = AppState(
            baseUrl = settings.baseUrl,
            loggedIn = true,
            currentUser = settings.lastUserName
        )
        restoreRememberedLogin()
    }
    private fun restoreRememberedLogin() {
        if (restoringLogin?.isActive == true) return
        val snapshot = settings.snapshot()
        // Uses the snapshot taken here, so the result is applied against the credentials that were
        // actually sent.
        if (snapshot.cookie.isNullOrBlank() || snapshot.csrf.isBlank()) return
        val account = generation.account
        restoringLogin = viewModelScope.launch(Dispatchers.IO) {
            val job = coroutineContext[Job]
            val result = runCatching {
                api.me().also {
                    // Only non-AI sites remember the device.
                    if (!DirectConnections.isAI(snapshot.site)) api.rememberDevice()
                }
            }
            withContext(Dispatchers.Main) {
                applyRememberedLogin(this, job, account, result, snapshot)
            }
        }
    }

    fun setBaseUrl(value: String) {
        val previous = settings.baseUrl
        settings.baseUrl = value
        // Compares the stored value read back, not the raw input.
        if (previous != settings.baseUrl) {
            NativeNotifications.clear(getApplication())
            notificationTarget = null
            generation.bumpAccount()
            stopPolling()
        state.value = AppState(baseUrl = settings.baseUrl)
        }
    }

    fun setDraft(value: String) {
        val instance = state.value.instance?.id ?: return
        val session = state.value.session?.id ?: return
        settings.saveDraft(instance, session, value)
        state.value = state.value.copy(draft = value)
    }
    internal fun importAttachment(uri: Uri, read: () -> PendingAttachment = {
        Attachments.fromUri(getApplication(), uri)
    }) = importAttachments(listOf(uri)) { read() }

    internal fun importAttachments(uris: List<Uri>, read: (Uri) -> PendingAttachment = { uri ->
        Attachments.fromUri(getApplication(), uri)
    }) {
        // Duplicate URIs are read once, and an empty list does nothing.
        val unique = uris.distinct()
        if (unique.isEmpty()) return
        val snapshot = settings.snapshot()
        val session = generation.session
        // Counts reads still in flight for this session generation.
        attachmentReads[session] = (attachmentReads[session] ?: 0) + 1
        state.value = state.value.copy(error = "", notice = "正在读取附件…")
        viewModelScope.launch {
            importAttachmentsTask(unique, this, session, snapshot, read)
        }
    }
    fun addAttachment(attachment: PendingAttachment) {
        if (attachment.originalSize > MAX_ATTACHMENT_TOTAL_BYTES) {
            state.value = state.value.copy(error = "单个附件超过 100MiB 上限")
            releaseUnusedAttachment(attachment)
            return
        }
        // Example: 60 MiB already pending plus 50 MiB gives 110 MiB, which is rejected. Exactly
        // 100 MiB is accepted.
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
}
