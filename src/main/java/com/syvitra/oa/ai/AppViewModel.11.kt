package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val settings = Settings(application)
    val api = Api(settings)
    val sessionCreateReceipts = SessionCreateReceipt(settings)
    private val state: MutableState<AppState> = mutableStateOf(
        AppState(
            authBusy = settings.snapshot().baseUrl.isNotBlank() && settings.readToken() != null,
            backgroundEnabled = hasBackgroundRunOptOut(application),
        ),
    )
    private val artifactGate = RefreshGate()
    val generation = SessionSync.Generation(settings.snapshot().identity)
    private var newModelScope: NewModelScope? = null
    private var newSessionModelState by mutableStateOf<ModelSwitchState?>(null)

    fun currentNewSessionModelState(): ModelSwitchState? {
        val state = newSessionModelState ?: return null
        val scope = newModelScope ?: return null
        // Results are shown only while the request's instance generation and identity still match,
        // so a list loaded before a switch is hidden.
        return state.takeIf { scope.gen == generation.instance && settings.isCurrent(scope.identity) }
    }

    fun dismissNewSessionModel() {
        newModelScope = null
        newSessionModelState = null
    }

    fun reloadNewSessionModels() {
        val scope = newModelScope ?: return
        // A fresh copy makes the newModelScope !== scope check drop any read still in flight for
        // the previous object.
        readNewSessionModels(scope.copy())
    }

    fun loadArtifacts() {
        val current = state.value
        val ins = current.instance ?: return
        val sess = current.session ?: return
        val scope = generation.session
        val id = settings.snapshot()
        // Only one artifact load runs per session scope; leave() sits in finally so a failed call
        // cannot keep the gate shut.
        if (!artifactGate.enter(scope)) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // On failure the current artifact list is kept unchanged.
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
        // At most one backfill runs at a time, and it runs at most once per 60 000 ms.
        if (backfillRunning) return
        val nowMs = System.currentTimeMillis()
        if (nowMs - backfillAt < 60_000L) return
        // The time is set before the call, so a failed backfill also waits out the 60 s.
        backfillAt = nowMs
        backfillRunning = true
        val scope = generation.session
        val id = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                api.backfillArtifacts(ins.id, sess.id, id)
                // Each network call can outlast a session or identity switch, so both are checked
                // again after each one.
                if (scope != generation.session || !settings.isCurrent(id)) return@launch
                val list = api.artifacts(ins.id, sess.id, id)
                if (scope != generation.session || !settings.isCurrent(id)) return@launch
                updateState {
                    it.copy(
                        artifacts = (0 until list.length()).map { index -> Artifact.from(list.getJSONObject(index)) },
                        flash = "附件已生成",
                        loadingArtifacts = false,
                    )
                }
            } finally {
                if (scope == generation.session) backfillRunning = false
            }
        }
    }

    fun loadAttention() {
        val ins = state.value.instance ?: return
        val scope = generation.instance
        val id = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { api.attention(ins.id, id) }
            // On failure the previous attention list is kept and only attentionError is set.
            if (scope != generation.instance || !settings.isCurrent(id)) return@launch
            updateState { current ->
                current.copy(attention = if (result.isSuccess) result.getOrDefault(JSONArray()).objects() else current.attention, attentionError = result.isFailure)
            }
        }
    }

    fun loadModels() {
        val ins = state.value.instance ?: return
        val scope = generation.instance
        val snapshot = settings.snapshot()
        // The old list is cleared at once so another instance's models are not shown while
        // loading.
        state.value = state.value.copy(models = emptyList())
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val models = api.engineModels(ins.id, snapshot, refresh = true)
                val policy = api.modelPolicy(ins.id, snapshot)
                val disabled = policy.disabled
                val allowed = allowedSessionModels(models, policy)
                if (scope != generation.instance || !settings.isCurrent(snapshot)) return@launch
                updateState {
                    it.copy(
                        models = allowed,
                        policy = disabled.toList(),
                    )
                }
            }.onFailure { throwable ->
                if (scope != generation.instance || !settings.isCurrent(snapshot)) return@launch
                // On failure the list stays empty.
                updateState { it.copy(models = emptyList(), error = throwable.message ?: "读取模型失败") }
            }
        }
    }

    fun modelChanged(instanceId: Int, sessionId: String, model: ModelChoice) {
        val current = state.value
        // A change for a session that is no longer open is ignored.
        if (current.instance?.id != instanceId || current.session?.id != sessionId) return
        state.value = state.value.let {
            it.copy(
                session = it.session?.copy(model = model),
                sessions = it.sessions.map { item -> if (item.id == sessionId) item.copy(model = model) else item },
                flash = "已切换至 ${model.label}",
            )
        }
    }

    fun hasPendingSessionCreate(): Boolean {
        val id = state.value.instance?.id ?: return false
        return sessionCreateReceipts.pending(settings.snapshot(), id) != null
    }

    internal fun readNewSessionModels(scope: NewModelScope) {
        newModelScope = scope
        newSessionModelState = ModelSwitchState(loading = true)
        viewModelScope.launch {
            try {
                val models = withContext(Dispatchers.IO) { readNewSessionModelRows(this@AppViewModel, scope) }
                // The result is dropped if the sheet was dismissed or reloaded, or if the instance
                // or identity changed while the read ran.
                if (
                    newModelScope !== scope ||
                    scope.gen != generation.instance ||
                    !settings.isCurrent(scope.identity)
                ) {
                    return@launch
                }
                newSessionModelState = ModelSwitchState(
                    models = models,
                    failure = when {
                        // An empty list is reported as a failure text, not as an empty picker.
                        models.isNotEmpty() -> ""
                        else -> "此实例暂无可用模型，请在模型与授权中处理；没有自动启用或切换供应商"
                    },
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the catch below never turns it into a failure
                // message.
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
                    failure = error.message ?: "可用模型读取失败，请重新读取",
                )
            }
        }
    }

    private var backfillAt = 0L
    private var backfillRunning = false

}
