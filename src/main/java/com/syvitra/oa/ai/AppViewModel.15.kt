package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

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
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = Settings(application)
    private val ai = AiWorkbenchRepository(settings)
    private val api = ai.api
    private val generation = ai.generation
    @Volatile private var queueControlEpoch = 0L
    private var state: MutableState<AppState> = mutableStateOf(AppState())

    fun resendUncertain(receipt: SendReceipt) {
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        // Resend only a receipt still marked uncertain, and never while another send is in flight.
        if (state.value.sending || state.value.sendReceipts.none { it.id == receipt.id && it.phase == "uncertain" }) return
        val clientRequestId = receipt.clientRequestId
            ?: return notice("旧版回执没有请求编号，不能安全重试；请先人工核验原命令")
        val gen = generation.session
        val identity = settings.snapshot()
        state.value = state.value.copy(error = "", sending = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val existing = api.commandReceipt(instance.id, session.id, clientRequestId)
                // Re-checked after the network call, so a lookup that finishes after a session or
                // login switch is not acted on.
                check(gen == generation.session && settings.isCurrent(identity)) { "登录身份或会话已变化" }
                // Without server idempotency, a second send could run the command twice, so the
                // lookup stops here.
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
                    applyExactSendReceipt(instance.id, session.id, receipt, command, gen, identity)
                }
            }.onFailure { error ->
                if (gen == generation.session) updateState {
                    // The same request id is kept, so a later retry can still be matched to the
                    // original command.
                    it.copy(sending = false, error = "重试结果待确认：${error.message}；未生成新的请求编号")
                }
            }
        }
    }

    /** Pauses the queue, then asks the engine to interrupt the current run. */
    fun interrupt() {
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        if (state.value.interrupting || state.value.stopPending) return
        val gen = generation.session
        state.value = state.value.copy(interrupting = true, stopStatus = "正在请求停止…", error = "")
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Pausing first keeps the queue from starting its next command after the
                // interrupt.
                api.pauseQueue(instance.id, session.id)
                api.engineInterrupt(instance.id, session.id)
            }.onSuccess {
                if (gen != generation.session) return@launch
                updateState { it.copy(interrupting = false, stopPending = true, stopStatus = "已请求停止，队列已暂停；等待引擎确认") }
                loadCommands(); loadHistory(false); loadInstances()
            }.onFailure { error ->
                if (gen != generation.session) return@launch
                // stopPending is set even on failure, which makes interrupt() refuse to run again
                // until retryStopExplicitly() clears it.
                updateState { it.copy(interrupting = false, stopPending = true, error = "停止结果待确认：${error.message}；队列可能已暂停，不会自动重复请求") }
                loadCommands(); loadInstances()
            }
        }
    }

    fun verifyStop() {
        loadCommands(); loadInstances()
    }

    fun retryStopExplicitly() {
        if (!state.value.stopPending || state.value.interrupting) return
        // Clearing stopPending lets the guard in interrupt() pass for this deliberate repeat.
        state.value = state.value.copy(stopPending = false)
        interrupt()
    }

    private suspend fun confirmStopIfIdle() = updateState { s ->
        if (s.stopPending && !s.currentSessionGroupActive() && s.commands.none { it.running }) {
            s.copy(
                stopPending = false, interrupting = false, stopStatus = "已确认当前会话停止；队列保持现状",
                error = if (s.error.startsWith("停止结果待确认")) "" else s.error
            )
        } else s
    }

    fun toggleQueue() {
        // Pauses unless some queued command is already paused. For example, one paused queued
        // command means this call resumes.
        val intent = state.value.commands.none { it.queued && it.paused }
        setQueuePaused(intent)
    }

    fun setQueuePaused(paused: Boolean) {
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val gen = generation.session; val identity = settings.snapshot()
        if (state.value.queueBusy || state.value.readOnly()) return
        // True whenever an earlier target is still pending, whatever its value. The success text
        // then asks the user to verify the state.
        val expectedPaused = state.value.queueTargetPaused != null
        // A target left by an earlier request takes precedence over the new choice.
        val submittedPaused = state.value.queueTargetPaused ?: paused
        val requestEpoch = ++queueControlEpoch
        state.value = state.value.copy(queueBusy = true, queueTargetPaused = submittedPaused, error = "")
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Stops if a newer request has raised the epoch since this one started.
                check(queueControlEpoch == requestEpoch) { "更晚选择已替代本次队列操作" }
                if (submittedPaused) api.pauseQueue(instance.id, session.id)
                else api.resumeQueue(instance.id, session.id)
            }.onSuccess {
                // Results from another session or login are dropped.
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
}
