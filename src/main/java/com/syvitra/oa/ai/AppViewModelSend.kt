/*
 * Sends one text message, with optional attachments, as a command to an instance session and
 * records the outcome in the app state. invokeSuspend checks image support when needed, saves the
 * receipt to the pending-send store, and then calls the API. The accepted flag marks whether that
 * call was reached. On success, and only if the generation and login snapshot still match, the
 * draft and attachments are cleared, the receipt is marked submitted, and commands and history are
 * reloaded. On failure the receipt becomes "uncertain" or "failed", or the result is handed to the
 * login-expiry path.
 */
package com.syvitra.oa.ai

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * gen is compared with viewModel.generation.session at each stage, so work left over from a
 * superseded session leaves the state untouched.
 */
internal class AppViewModelSend(private val files: List<PendingAttachment>, private val gen: Long, private val viewModel: AppViewModel, private val identity: Settings.AuthSnapshot, private val requestId: String, private val instance: Instance, private val session: Session, private val receipt: SendReceipt, private val text: String, private val mode: String, private val key: String, private val instanceGen: Long) {

    suspend fun invokeSuspend() {

        val attachments = JSONArray()
        for (file in files) {
            attachments.put(file.toJson())
        }
        // Set once the command has been handed to the server, so a later failure is only "uncertain".
        var accepted = false
        // A failing check() or API call ends up in result rather than propagating, so both the
        // success path and the failure path below run after this block.
        val result = runCatching {
            val hasImages = files.any { it.isImage || it.mimeType.startsWith("image/", ignoreCase = true) }
            if (hasImages) {
                // A failed check here fires before accepted is set, so it always counts as a
                // definite failure.
                check(gen == viewModel.generation.session && viewModel.settings.isCurrent(identity)) { "登录身份或会话已变化" }
                coroutineScope {
                    checkImageInputSupport(viewModel, identity, instance, session)
                }
            }
            viewModel.updateSendDetail(requestId, gen, identity, "正在保存发送快照，尚未发送")
            viewModel.pendingSendStore.write(identity.key, instance.id, session.id, receipt)
            check(gen == viewModel.generation.session && viewModel.settings.isCurrent(identity)) { "登录身份或会话已变化" }
            viewModel.updateSendDetail(requestId, gen, identity, if (files.isEmpty()) "等待 OA 确认；请勿重复发送" else "正在连接并上传附件")
            // This is set before sendCommand, so any exception from the call, including a failed
            // upload, may still mean the server took the command.
            accepted = true
            // The progress callback is passed only when there are files. It relaunches on Main so
            // reportUploadProgress runs on the main thread whatever thread reports progress.
            viewModel.api.sendCommand(instance.id, session.id, text, attachments, mode, requestId, identity, if (files.isEmpty()) null else ({ committed: Long, sent: Long ->
                viewModel.viewModelScope.launch(Dispatchers.Main) { viewModel.reportUploadProgress(requestId, gen, identity, committed, sent) }
                Unit
            }))
        }
        result.onSuccess { response ->
            val current = viewModel.settings.snapshot()
            // A blank cookie is treated the same as a changed identity, and the response is
            // dropped.
            if (gen != viewModel.generation.session || current.site != identity.site || current.key != identity.key || current.epoch != identity.epoch || current.cookie.isNullOrBlank()) {
                return
            }
            viewModel.updateState { state ->
                if (state.draft.trim() == text) {
                    viewModel.settings.clearDraft(instance.id, session.id)
                }
                val draft = if (state.draft.trim() == text) "" else state.draft
                // Attachments are cleared only if the list still equals the files that were sent.
                val remaining = if (state.attachments == files) emptyList() else state.attachments
                state.copy(
                    sending = false,
                    sendReceipts = state.sendReceipts.map {
                        if (it.id == receipt.id) {
                            // "id" is tried before "command_id", and values of zero or less count
                            // as absent. For example, {"id":0,"command_id":17} gives 17, and
                            // neither key gives null.
                            val commandId = response.optInt("id").takeIf { id -> id > 0 } ?: response.optInt("command_id").takeIf { id -> id > 0 }
                            it.copy(commandId = commandId, phase = "submitted", detail = "")
                        } else it
                    },
                    notice = when (mode) {
                        "queue-paused" -> "已加入暂停队列"
                        "queue" -> "已加入队列"
                        else -> "已发送"
                    },
                    attachments = remaining,
                    draft = draft
                )
            }
            viewModel.acceptSendReadback(instance.id, session.id, receipt.copy(phase = "submitted"), gen, current)
            acceptReadback(viewModel, response, current)
            viewModel.receiptCache.put(key, viewModel.state.value.sendReceipts)
            viewModel.loadCommands()
            viewModel.loadHistory(false)
        }
        // From here on, only failures are handled.
        val throwable = result.exceptionOrNull() ?: return
        if (gen != viewModel.generation.session) {
            return
        }
        if (viewModel.settings.isCurrent(identity)) {
            // An OaException with a 4xx status is a definite rejection. Any other error after the
            // call was reached, such as a 500 or a network exception, is uncertain.
            val uncertain = accepted && !(throwable is OaException && throwable.status in 400..499)
            val message = when {
            	uncertain -> "提交结果待确认，正在自动核验队列和历史，请勿重复发送"
            	else -> throwable.message ?: "本地提交快照保存失败，未发送"
            }
            viewModel.updateState { it.sendFailureState(message, receipt, uncertain = uncertain) }
            viewModel.receiptCache.put(key, viewModel.state.value.sendReceipts)
            // Only a definite failure drops the saved pending receipt. An uncertain one keeps it
            // and reloads commands and history to verify.
            if (!uncertain) {
            	viewModel.pendingSendStore.remove(identity.key, instance.id, session.id, receipt.id)
            }
            if (uncertain) { viewModel.loadCommands(); viewModel.loadHistory(false) }
            return
        }
        // When the login is no longer current, expireListIdentity decides first. If it returns
        // true, nothing more is done.
        if (viewModel.expireListIdentity(identity, instanceGen)) {
            return
        }
        val current = viewModel.settings.snapshot()
        // The cookie is not compared here, so a refreshed cookie with the same site, key and epoch
        // still gets the retry message.
        if (current.site == identity.site && current.key == identity.key && current.epoch == identity.epoch) {
            val message = if (accepted) "登录状态已更新，提交结果待核验；请勿重复发送" else "登录状态已更新，尚未发送，文字和附件已保留，请重新发送"
            viewModel.updateState { state ->
                if (gen != viewModel.generation.session) state else state.sendFailureState(message, receipt, uncertain = accepted)
            }
        }
    }

    private suspend fun acceptReadback(viewModel: AppViewModel, response: JSONObject, current: Settings.AuthSnapshot) {
        val commandId = response.optInt("id").takeIf { it > 0 } ?: response.optInt("command_id").takeIf { it > 0 }
        // The command is applied only when the response has a positive id and a "status" field.
        // Its id and sessionId come from this send.
        if (commandId != null && response.has("status")) {
            val command = Command.from(response).copy(id = commandId, sessionId = session.id)
            withContext(Dispatchers.Main) {
                viewModel.applyAcceptedCommand(gen, current, instance, command)
            }
        }
    }

    /**
     * Sets the matching receipt to "uncertain" or "failed", stores message as its detail and as
     * the error, and leaves other receipts unchanged.
     */
    private fun AppState.sendFailureState(message: String, receipt: SendReceipt, uncertain: Boolean): AppState = copy(
        sending = false,
        error = message,
        sendReceipts = sendReceipts.map { if (it.id == receipt.id) it.copy(phase = if (uncertain) "uncertain" else "failed", detail = message) else it }
    )

}
