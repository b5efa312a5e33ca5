package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val settings = Settings(application)
    val api = Api(settings)

    private val state: MutableState<AppState> = mutableStateOf(AppState())
    private val generation = SessionSync.Generation(AtomicInteger(), AtomicInteger(), AtomicInteger())
    private val readRecovery = ReadRecoveryScheduler()

    @Volatile private var historyRetryAt = 0L

    /** True while the app's activity is in the foreground. */
    private var inForeground = false

    @Volatile private var chatVisible = true

    fun deleteArtifacts(ids: List<Int>, reason: String) {
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        if (ids.isEmpty()) return
        // Captured before any network call; results are applied only if the session generation is
        // unchanged when they arrive.
        val gen = generation.session
        state.value = state.value.copy(deletingArtifact = true, error = "")
        viewModelScope.launch(Dispatchers.IO) {
            val before = runCatching { api.artifacts(instance.id, session.id) }
            if (before.isFailure) {
                updateState { it.copy(deletingArtifact = false, error = "读取产物列表失败，无法删除") }
                return@launch
            }
            // Every requested id must still be listed on the server; if any is gone, nothing is
            // deleted and the user is asked to refresh.
            val existing = before.getOrThrow().let { arr ->
                (0 until arr.length()).map { arr.getJSONObject(it).optInt("id") }.toSet()
            }
            if (!ids.all { it in existing }) {
                updateState { it.copy(deletingArtifact = false, error = "部分产物已不存在，请刷新后重试") }
                return@launch
            }
            // A single id goes through the single-delete call; two or more are sent together in
            // one batch.
            val result = if (ids.size == 1) {
                runCatching { api.deleteArtifact(ids.first(), reason) }
            } else {
                runCatching { api.deleteArtifacts(ids, reason) }
            }
            if (result.isSuccess) {
                // The session changed while the delete was running, so this result no longer
                // belongs to the visible state.
                if (gen != generation.session) return@launch
                updateState { it.copy(deletingArtifact = false, notice = if (ids.size == 1) "已删除产物" else "已删除 ${ids.size} 个产物") }
                loadArtifacts()
            }
            result.onFailure { e ->
                if (gen != generation.session) return@launch
                // The deletion may still have happened on the server; reload before reporting.
                loadArtifacts()
                updateState { it.copy(deletingArtifact = false, error = "删除结果待核验：${e.message}") }
            }
        }
    }

    fun downloadUpdate() {
        val update = state.value.update ?: return
        // Guards against starting a second download while one is running.
        if (state.value.downloading) return
        state.value = state.value.copy(error = "", downloading = true, downloadProgress = 0)
        viewModelScope.launch {
            UpdateInstaller.downloadAndInstall(getApplication(), update.apkUrl, update.sha256) { percent ->
                state.value = state.value.copy(downloadProgress = percent)
            }.onFailure {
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
                    UpdateInstaller.INSTALL_LAUNCHED_NOTICE
                },
            )
        }
    }

    fun notice(text: String) {
        state.value = state.value.copy(notice = text)
    }

    /** Clears the global notice unless it is already blank. */
    fun clearNotice() {
        if (state.value.notice.isBlank()) return
        state.value = state.value.copy(notice = "")
    }

    /**
     * Lifecycle gate. On entering the foreground, check for updates, restore login and sessions
     * where they are missing and sync immediately; on leaving, stop polling.
     */
    fun setForeground(foreground: Boolean) {
        // Only a real transition acts; a repeated call with the same value just records it.
        val changed = inForeground != foreground
        inForeground = foreground
        if (!changed) return
        if (foreground) {
            readRecovery.resume()
        } else {
            readRecovery.pause()
        }
        if (foreground) {
            checkUpdate(silent = true)
            if (state.value.loggedIn && state.value.instances.isEmpty()) {
                restoreRememberedLogin()
            }
            if (state.value.loggedIn && state.value.instance != null && state.value.workspace.isNotBlank()) {
                loadSessions(refreshOnly = true)
            }
            // Clears any wait left from a failed history sync so the refresh below runs at once.
            historyRetryAt = 0L
            refreshNow()
            // The chat is hidden, so session list statuses are refreshed as well.
            if (!chatVisible) syncSessionListStatus()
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
        if (!inForeground) return
        readRecovery.resume()
        historyRetryAt = 0L
        // A positive pending id means an identity is still waiting to be resumed.
        if (!state.value.loggedIn && settings.getPendingIndependentUid() > 0) {
            resumePendingIdentity()
        }
        if (!state.value.loggedIn) return
        if (state.value.instances.isEmpty()) {
            restoreRememberedLogin()
        } else if (!state.value.sessionsComplete || state.value.workspace.isBlank()) {
            loadSessions(refreshOnly = true)
        }
        refreshNow()
    }

    /** Manually retry a failed history sync: clears the retry delay and the error, then re-fetches. */
    fun retrySync() {
        historyRetryAt = 0L
        state.value = state.value.copy(error = "")
        refreshNow()
    }

    /** Immediate sync of the open session; no-op outside an open session. */
    private fun refreshNow() {
        if (state.value.instance == null || state.value.session == null) return
        val session = generation.session
        viewModelScope.launch(Dispatchers.IO) {
            // Up to six passes 1.5 s apart, each checked against the captured session so a switch
            // or cancellation ends the loop; only the second and third passes include closing
            // items.
            repeat(6) { round ->
                if (!isActive || !activeSession(session)) return@launch
                syncActiveDelta(session, includeClosing = round in 1..2)
                if (!isActive || !activeSession(session)) return@launch
                kotlinx.coroutines.delay(1_500)
            }
        }
    }

}
