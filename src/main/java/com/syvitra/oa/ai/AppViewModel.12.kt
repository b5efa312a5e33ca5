package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val settings = Settings(application)
    private val api = OpenCodeApi(application, AppGraph.oauth(application), AppGraph.data(application))
    private val localData = AppGraph.data(application)
    private val newSessionModelStore = NewSessionModelStore(localData)
    internal val generation = SessionSync.Generation()
    internal val sessionCreateReceipts = AppGraph.sessionCreateReceipts(application)
    private var state: MutableState<AppState> = mutableStateOf(
        AppState(
            authed = false,
            userSaved = settings.workerUser != null
        )
    )

    private var historyJob: Job? = null
    private var olderJob: Job? = null
    private var newModelScope: NewModelScope? = null
    internal var messageCursor: String? = null
    internal var rawMessages: List<JSONObject> = emptyList()
    internal var verifyingSessionDeletion = false

    var creatingSession by mutableStateOf(false)
        internal set

    fun createWithSelectedModel(choice: ModelChoice, onDone: (String) -> Unit) {
        val scope = newModelScope ?: return
        val menu = currentNewSessionModelState() ?: return
        // While an earlier create for this identity and instance has an unresolved outcome,
        // picking a model starts nothing new, so the recorded request is not duplicated.
        if (sessionCreateReceipts.pending(scope.identity, scope.instance) != null) return
        // The none check also guarantees that first() on the next line finds a match.
        if (creatingSession || menu.loading || menu.models.none { ModelChoice.from(it)?.key == choice.key }) return
        val selected = menu.models.first { ModelChoice.from(it)?.key == choice.key }
        // A blank variant is accepted. A named variant must be one that modelVariants lists for
        // the selected model.
        if (choice.variant.isNotBlank() && modelVariants(selected).contains(choice.variant) != true) return
        newSessionModelStore.save(scope.identity, scope.instance, choice)
        dismissNewSessionModel()
        createSession("build", choice.body().getJSONObject("model"), scope.group, onDone)
    }

    fun quickCreateSession(groupId: String? = null, onDone: (String) -> Unit) {
        // Quick creation is refused while the model menu is open, so the two paths never race.
        if (currentNewSessionModelState() != null) return
        val instance = state.value.instance ?: return
        val stored = newSessionModelStore.load(settings.snapshot(), instance.id)
        createSession("build", stored?.body()?.getJSONObject("model"), groupId, onDone)
    }

    fun createSession(
        agent: String,
        model: JSONObject?,
        groupId: String? = null,
        onDone: (String) -> Unit
    ) {
        if (creatingSession) return
        val instance = state.value.instance ?: return
        val expected = generation.instance
        val cacheIdentity = settings.snapshot()
        val receipt = sessionCreateReceipts.pending(cacheIdentity, instance.id)
        // A pending receipt overrides the caller's group, so a retry targets the same group as the
        // unresolved request.
        val requestGroupId = if (receipt != null) receipt.groupId else groupId
        creatingSession = true
        state.value = state.value.copy(error = "")
        viewModelScope.launch {
            // Read before any request so it can be restored if the identity changes mid-flight.
            val previousId = settings.getEntrySession(instance.id).orEmpty()
            var directory = ""
            try {
                // A failed project lookup falls back to an empty directory instead of aborting
                // creation.
                directory = runCatching { api.currentProject(instance) }.getOrDefault("")
                val projectGroups = suspendRetry { api.groups(instance) }
                val payload = sessionCreateRequestCodec.encode(
                    agent,
                    model,
                    projectGroups.map { it.id }.toSet(),
                    requestGroupId
                )
                // The receipt's recorded directory wins over the fresh lookup unless it is blank.
                val resolvedDirectory = receipt?.directory?.takeIf { it.isNotBlank() } ?: directory
                // A stored tenant fence is reused only when it belongs to the group the payload
                // resolved to.
                val tenant = receipt?.tenant?.takeIf { it.id == payload.groupId }
                val created = runCatching {
                    api.createSession(
                        instance,
                        payload.body,
                        payload.groupId,
                        resolvedDirectory,
                        idempotencyKey = receipt?.requestId.orEmpty(),
                        writeFence = tenant?.token.orEmpty(),
                        sequence = tenant?.sequence ?: 0L
                    )
                }.getOrElse {
                    // Other failures go straight to the catch below. Only an ambiguous outcome is
                    // recorded, and only while the same identity is still active.
                    if (it !is OpenCodeMutationAmbiguousException) throw it
                    settings.snapshot().takeIf { current -> cacheIdentity.stillActive(current) }?.let {
                        // The previous request id is carried over only when the receipt belongs to
                        // this same identity.
                        sessionCreateReceipts.rememberOutcomeUnknown(
                            instanceId = instance.id,
                            groupId = payload.groupId,
                            request = payload.body,
                            directory = resolvedDirectory,
                            refreshTenant = payload.groupId != requestGroupId,
                            tenant = tenant,
                            identity = receipt?.requestId
                                ?.takeIf { _ -> receipt.identity == cacheIdentity }
                                ?.let { Triple(cacheIdentity, it, receipt.verifying) }
                        )
                    }
                    throw SessionCreateOutcomeUnknownException(it)
                }
                val resultId = created.optString("id")
                // The session may not be visible yet. Throwing when neither lookup finds it lets
                // suspendRetry try again.
                val confirmed = suspendRetry {
                    direct { api.getSession(instance, resultId, resolvedDirectory) }
                        ?: api.sessions(instance).firstOrNull { it.id == resultId }
                        ?: throw IllegalStateException("session feature agent has not confirmed creation yet")
                }
                // The identity changed while waiting. Put back the entry session read before the
                // request (null when there was none) and leave state alone.
                if (!generation.sessionCreationAllowed(cacheIdentity)) {
                    settings.setEntrySession(instance.id, previousId.ifBlank { null })
                    return@launch
                }
                mutate {
                    copy(
                        sessions = sessionMap(sessions + confirmed).values.toList(),
                        sessionRetentionGeneration = settings.retentionGeneration(),
                        session = confirmed,
                        messages = emptyList(),
                        liveStream = LiveStream(),
                        commands = emptyList()
                    )
                }
                settings.setEntrySession(instance.id, confirmed.id)
                // The last argument is true only if the pending receipt is still the one this call
                // started with.
                sessionCreateReceipts.clear(
                    instance.id,
                    resultId,
                    cacheIdentity,
                    sessionCreateReceipts.pending(cacheIdentity, instance.id) == receipt
                )
                scrollBottom = true
                follow = true
                toast("已新建会话")
                onDone(resultId)
                openSession(resultId)
            } catch (error: Throwable) {
                // Results for an identity that is no longer allowed are dropped silently.
                if (!generation.sessionCreationAllowed(cacheIdentity)) return@launch
                if (error is OpenCodeMutationConflictException) {
                    // On a conflict the receipt is cleared without a session id and groups are
                    // reloaded.
                    sessionCreateReceipts.clear(instance.id, "", cacheIdentity)
                    error("创建会话冲突：${error.toUserMessage("创建会话失败")}")
                    refreshGroups()
                    return@launch
                }
                // Credentials are cleared on 401/403 only if the identity that made the request is
                // still active.
                if (
                    error is OpenCodeHttpException &&
                    error.status in setOf(401, 403) &&
                    cacheIdentity.stillActive(settings.snapshot())
                ) {
                    clearInvalidSession(
                        message = "会话已失效，请重新输入授权码",
                        cache = cacheIdentity,
                        instance = instance,
                        directory = directory
                    )
                } else if (
                    error is OpenCodeHttpException && error.status in setOf(408, 425, 429) || error is IOException
                ) {
                    error("已创建在远端，本次无法完整确认：${error.toUserMessage("创建会话失败")}")
                } else {
                    error("创建会话失败：${error.toUserMessage(sessionCreateFailure)}")
                }
            } finally {
                // When the identity has changed, creatingSession is left as it is.
                if (generation.sessionCreationAllowed(cacheIdentity)) {
                    creatingSession = false
                }
            }
        }
    }

    fun deleteSession(session: Session) {
        val current = state.value
        // Deletion is blocked for a list read from cache and for a session that already has a
        // deletion in progress.
        if (
            current.sessionsFromCache ||
            current.sessionDeletions.containsKey(session.id)
        ) return
        val instance = current.instance ?: return
        val target = current.sessions.firstOrNull { it.id == session.id } ?: return
        // Only top-level, non-automatic, not yet trashed sessions this device may manage can be
        // trashed.
        if (
            target.parentId.isNotBlank() ||
            target.automatic ||
            SessionLifecycle.trashed(target) ||
            !current.canManageSession(target)
        ) return
        if (sessionRunningForList(current, target.id, SessionTree(current.sessions))) {
            return
        }
        val expected = generation.instance
        val cacheIdentity = settings.snapshot()
        // A TRASHING marker is recorded before the request and is removed only on failure.
        state.value = current.copy(
            sessionDeletions = current.sessionDeletions + (target.id to SessionDeletion(
                target.retentionGeneration,
                SessionDeletionPhase.TRASHING
            )),
            error = "",
            toast = ""
        )
        viewModelScope.launch {
            // The key is derived from generation, identity and session, so repeating the same
            // deletion reuses it.
            runCatching {
                api.trashSession(
                    instance,
                    target.id,
                    idempotencyKey = sessionDeletionIdempotencyKey(expected, cacheIdentity, target)
                )
            }
                .onFailure {
                    // Failures that arrive after an instance switch are ignored.
                    if (generation.instance != expected) return@launch
                    val reason = when {
                        it is OpenCodeHttpException && it.status == 409 -> "会话状态已变化，请重新加载"
                        it is OpenCodeHttpException &&
                            it.status in setOf(401, 403) -> "当前设备无权移入回收站"
                        it is OpenCodeHttpException &&
                            it.status in setOf(408, 425, 429) -> "服务暂时繁忙，请稍后重试"
                        it is IOException -> "网络异常，请稍后重试"
                        else -> it.toUserMessage("移入回收站失败")
                    }
                    toast("移入回收站失败：$reason")
                    // Dropping the marker lets the user try again.
                    mutate { copy(sessionDeletions = sessionDeletions - target.id) }
                }
        }
    }

    // Marks the session and all of its descendants as trashed; if the open session is among them it is closed.
    internal fun applyConfirmedTrash(id: String, revision: Long) {
        val current = state.value
        // The set covers the session itself and every descendant.
        val trashed = SessionTree(current.sessions).descendants(id).toSet() + id
        val instance = current.instance ?: return
        // Cleared so a trashed session is not reopened as the entry session.
        if (settings.getEntrySession(instance.id) in trashed) {
            settings.setEntrySession(instance.id, "")
        }
        val openTrashed = current.session?.id in trashed
        // Loads for the closed session are stopped and paging state is reset.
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
                if (it.id in trashed) {
                    it.copy(
                        lifecycle = "trash",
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
            toast = "已移入回收站"
        )
    }

    fun verifySessionDeletions() {
        // Only one verification runs at a time. The flag is reset in finally.
        if (verifyingSessionDeletion) return
        val pending = state.value.sessionDeletions.filterValues { it.phase == SessionDeletionPhase.VERIFYING }
        if (pending.isEmpty()) return
        val instance = state.value.instance ?: return
        val expected = generation.instance
        val cacheIdentity = settings.snapshot()
        verifyingSessionDeletion = true
        viewModelScope.launch {
            try {
                // If the fetch fails, entries stay VERIFYING for a later call.
                val remote = runCatching { api.sessions(instance) }.getOrNull() ?: return@launch
                if (generation.instance != expected || !cacheIdentity.stillActive(settings.snapshot())) {
                    return@launch
                }
                pending.keys.forEach { id ->
                    val found = remote.firstOrNull { it.id == id }
                    // Ids missing from the remote list, or not yet trashed there, stay VERIFYING.
                    if (found != null && SessionLifecycle.trashed(found)) {
                        applyConfirmedTrash(id, found.retentionGeneration)
                    }
                }
            } finally {
                verifyingSessionDeletion = false
            }
        }
    }

}
