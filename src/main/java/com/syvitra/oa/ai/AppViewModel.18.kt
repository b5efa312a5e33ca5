package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call

// This file shows part of the class AppViewModel. This part holds the artifact
// download and delete actions and the state they keep while they run.
// Used here, declared in other parts:
//   suspend fun updateState(block: (AppState) -> AppState)
//   fun loadArtifacts()
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val state = mutableStateOf(AppState())
    private val api = Api()
    private var artifactDownloadId by mutableStateOf<Int?>(null)
    private var artifactDownloadBytes by mutableStateOf(0L)
    @Volatile private var artifactCall: Call? = null
    @Volatile private var artifactCancelled = false
    private val generation = SessionSync.Generation()

    // 在线产物下载：会话已切换则不交付。
    fun downloadArtifact(artifact: Artifact, onReady: (File) -> Unit) {
        // Only one download runs at a time, and further calls are ignored until the finally block
        // clears the id.
        if (artifactDownloadId != null) return
        artifactDownloadId = artifact.id
        artifactDownloadBytes = 0L
        artifactCancelled = false
        val dir = File(getApplication<Application>().cacheDir, "oa-artifacts").apply { mkdirs() }
        // Progress, notice, onReady and errors are delivered only while generation.session still
        // equals this captured value.
        val capturedSession = generation.session
        viewModelScope.launch(Dispatchers.IO) {
            try {
                updateState { it.copy(errorMessage = "") }
                // Keeping only the last path part of the name keeps the file inside dir. The id
                // prefix keeps artifacts that share a name apart.
                val target = File(dir, "${artifact.id}-${File(artifact.name).name}")
                val result = withContext(Dispatchers.IO) {
                    runCatching {
                        api.downloadArtifact(artifact.id, target) { bytes ->
                            if (capturedSession == generation.session) artifactDownloadBytes = bytes
                        }
                        target
                    }
                }
                when {
                    result.isSuccess -> {
                        val file = result.getOrThrow()
                        if (capturedSession == generation.session) {
                            updateState { it.copy(notice = "已下载：${artifact.name}") }
                            withContext(Dispatchers.Main) {
                                // The session is checked again after the switch to Main, because
                                // it can change between the first check and this dispatch.
                                if (capturedSession == generation.session) onReady(file)
                            }
                        }
                    }
                    result.exceptionOrNull() == null -> Unit
                    capturedSession != generation.session -> Unit
                    else -> updateState {
                        // When cancelled, the error is cleared and a cancel notice is shown
                        // instead.
                        val text = if (artifactCancelled) "" else result.exceptionOrNull()?.message ?: "下载失败"
                        it.copy(errorMessage = text, notice = if (artifactCancelled) "下载已取消" else it.notice)
                    }
                }
            } finally {
                artifactCall = null
                // NonCancellable makes sure the id is cleared even when the scope is cancelled. If
                // it stayed set, every later downloadArtifact call would return at the guard.
                withContext(NonCancellable + Dispatchers.Main) {
                    artifactDownloadId = null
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
            val manifest = runCatching { api.artifacts(instance.id, session.id) }
            if (manifest.isFailure) {
                updateState { it.copy(errorMessage = "读取产物列表失败，无法删除") }
                return@launch
            }
            val current = manifest.getOrThrow()
            // optInt gives 0 for an entry without an id.
            val stillExists = (0 until current.length()).any { current.getJSONObject(it).optInt("id") == artifact.id }
            if (!stillExists) {
                updateState { it.copy(errorMessage = "产物不存在或已删除") }
                return@launch
            }
            val result = runCatching { api.deleteArtifact(artifact.id, "手机端删除会话产物") }
            when {
                result.isSuccess -> {
                    // The list is reloaded only if the session is unchanged, so another session's
                    // list is never overwritten.
                    if (capturedSession != generation.session) return@launch
                    loadArtifacts()
                }
                result.exceptionOrNull() != null -> {
                    if (capturedSession != generation.session) return@launch
                    updateState { it.copy(errorMessage = result.exceptionOrNull()?.message ?: "删除失败") }
                }
            }
        }
    }
}
