package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = Settings(application)
    private val api = Api(settings)
    internal val generation = SessionSync.Generation()
    private val state: MutableState<AppState> = mutableStateOf(AppState())
    fun runCommandNow(command: Command) {
        if (state.value.queueBusy || !command.queued || state.value.readOnly()) return
        // The command is looked up again in the current list, so a stale object that has left the
        // list or is no longer queued does nothing.
        val target = state.value.commands.firstOrNull { it.id == command.id && it.queued } ?: return
        val session = generation.session
        // Session and settings snapshot are taken before the request so the callbacks can tell
        // whether the reply still belongs to the current state.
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
                            queueResult = "已请求发送这条命令，正在核验状态",
                        )
                    }
                    // The list is reloaded after success and after failure, because a failed call
                    // may still have reached the server and the command is never resent here.
                    loadCommands()
                }
                .onFailure { error ->
                    if (session != generation.session || !settings.isCurrent(signature)) return@launch
                    updateState { current ->
                        current.copy(
                            queueBusy = false,
                            queueError = "立即发送结果待确认：${error.message}；不会自动重发",
                        )
                    }
                    loadCommands()
                }
        }
    }
    fun moveQueuedCommand(command: Command, up: Boolean) {
        if (!command.queued) return
        val session = generation.session
        state.value = state.value.copy(queueBusy = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.moveQueuedCommand(command.id, up) }
                .onSuccess {
                    if (session != generation.session) return@launch
                    updateState { current -> current.copy(queueBusy = false, queueResult = "队列顺序已更新") }
                    loadCommands()
                }
                .onFailure { error ->
                    if (session != generation.session) return@launch
                    updateState { current ->
                        current.copy(
                            queueBusy = false,
                            queueError = "队列顺序待核验：${error.message}；不会自动重发",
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
            runCatching { api.editableCommand(command.id) }
                .onSuccess { payload ->
                    if (session != generation.session) return@launch
                    val text = payload.optString("editable_text")
                    // A missing array yields no files rather than an error.
                    val files: List<CommandFile> = payload.optJSONArray("editable_files")?.let { array ->
                        (0 until array.length()).map { index ->
                            val item = array.getJSONObject(index)
                            CommandFile(item.optString("name"), item.optString("mime"), item.optLong("size"))
                        }
                    } ?: emptyList()
                    // A reply for a different id is reported as invalid and is never handed to the
                    // editor.
                    if (payload.optInt("id") == command.id)
                        withContext(Dispatchers.Main) {
                            // The session is checked again after the switch to the main thread,
                            // since it can change while waiting.
                            if (session == generation.session) {
                                // A blank key, or one that matches no ModelChoice name, gives
                                // null.
                                val model = payload.optString("editable_model").ifBlank { null }
                                    ?.let { key -> ModelChoice.entries.firstOrNull { it.name == key } }
                                onReady(text, files, model)
                            }
                        }
                    else updateState { current -> current.copy(queueError = "命令原件读取结果无效，请重新核验。") }
                }
                .onFailure { error ->
                    if (session != generation.session) return@launch
                    updateState { current -> current.copy(queueError = error.message ?: "命令原件读取失败，请重新核验。") }
                }
        }
    }
}
