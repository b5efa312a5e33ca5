package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal var inForeground = false
    internal var listStatusPending: Long? = null
    @Volatile internal var verifiedCatalog: Triple<String, Int, Map<String, Long>>? = null
    @Volatile internal var chatVisible = true
    internal val settings = Settings(application)
    internal val api = Api()
    private var state: MutableState<AppState> = mutableStateOf(AppState())
    internal val sessionListGate = RefreshGate()
    internal val generation = SessionSync.Generation()

    // Orders status observations so that older results never overwrite newer ones.
    internal val statusObservationSequence = AtomicLong()
    private val listStatusGate = RefreshGate()
    private val pullStatusGate = RefreshGate()

    fun syncSessionListStatus() {
        // Status is only polled in the foreground while the chat is hidden.
        if (!inForeground || chatVisible) return
        val current = state.value
        val instance = current.instance ?: return
        val identity = settings.snapshot()
        val instanceGen = generation.instance
        if (!instance.workStateSupported) return
        if (identity.cookie.isNullOrBlank()) return
        // A run for this generation is already in flight. Record it as pending instead of starting
        // a second request.
        if (!listStatusGate.enter(instanceGen)) {
            listStatusPending = instanceGen
            return
        }
        // The number is taken before the request starts, so a reply that arrives late still
        // carries its older number and cannot replace a newer snapshot.
        val observation = statusObservationSequence.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result =
                    runCatching {
                        val value = api.workState(instance.id, null, identity)
                        val nextInstance = Instance.from(value.getJSONObject("instance"))
                        // A reply for a different instance throws here, so the result becomes a
                        // failure rather than being applied.
                        check(nextInstance.id == instance.id)
                        val values = value.getJSONArray("commands")
                        nextInstance to List(values.length()) { Command.from(values.getJSONObject(it)) }
                    }
                withContext(Dispatchers.Main) {
                    applySessionListStatus(instanceGen, identity, instance, result, observation)
                }
            } finally {
                // Released in finally so a failed or cancelled request does not keep the gate
                // closed for this generation.
                listStatusGate.leave(instanceGen)
                withContext(Dispatchers.Main) { clearListStatusPending(instanceGen) }
            }
        }
    }

    fun refreshSessions() {
        val current = state.value
        val instance = current.instance ?: return
        val instanceGen = generation.instance
        val identity = settings.snapshot()
        loadSessions(refreshOnly = true)
        // The session list reloads even when the status pull is skipped.
        if (!instance.workStateSupported || !pullStatusGate.enter(instanceGen)) return
        val observation = statusObservationSequence.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val value = runCatching { api.workState(instance.id, null, identity) }.getOrNull()
                val nextInstance = value?.let { Instance.from(it.getJSONObject("instance")) }
                if (nextInstance == null) expireListIdentity(identity, instanceGen)
                if (nextInstance != null && nextInstance.id == instance.id) {
                    updateState { latest ->
                        val latestInstance = latest.instance
                        // Keep the state unchanged if the generation or identity changed, the
                        // instance was switched, or a newer observation is already applied.
                        if (instanceGen != generation.instance ||
                            !settings.isCurrent(identity) ||
                            latestInstance == null ||
                            latestInstance.id != instance.id ||
                            observation < latest.sessionListStatusRevision
                        ) {
                            latest
                        } else {
                            // value is non-null here because nextInstance was built from it.
                            val commands = value!!.getJSONArray("commands")
                            latest.withSessionStatusSnapshot(
                                instanceId = instance.id,
                                commands = List(commands.length()) { Command.from(commands.getJSONObject(it)) },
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
                pullStatusGate.leave(instanceGen)
            }
        }
    }

    fun loadSessions(refreshOnly: Boolean = false) {
        val value = state.value
        val instance = value.instance ?: return
        val instanceGen = generation.instance
        if (!sessionListGate.enter(instanceGen)) return
        if (refreshOnly) {
            // Only an explicit refresh shows loading and clears the previous error.
            state.value = state.value.copy(sessionLoading = true, sessionError = "")
        }
        // These are captured on the calling thread before the hop to IO.
        val startIdentity = settings.snapshot()
        val startGeneration = generation.session
        val startSessions = state.value.sessions
        verifiedCatalog = null
        viewModelScope.launch(Dispatchers.IO) {
            loadSessionsData(
                refreshOnly = refreshOnly,
                identity = startIdentity,
                instanceGen = instanceGen,
                instance = instance,
                startSessionGeneration = startGeneration,
                startSessions = startSessions,
            )
        }
    }

    internal fun isSessionDirectoryAuthorized(session: Session): Boolean {
        if (SessionLifecycle.trashed(session) || session.parentId.isNotBlank() || session.automatic) return false
        val value = state.value
        // A blank directory is never authorized, even if the workspace is also blank.
        if (session.directory.isBlank()) return false
        if (session.directory == value.workspace) return true
        return value.employeeWorkspaces.any { it.path == session.directory }
    }
}
