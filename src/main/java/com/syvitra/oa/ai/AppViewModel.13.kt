package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val settings = Settings(app)
    private val api = Api(app)
    private val state: MutableState<AppState> = mutableStateOf(AppState())
    private val receiptCache = mutableMapOf<String, List<SendReceipt>>()
    private val generation = SessionSync.Generation()
    // Number of attachments still being read, keyed by session generation.
    private val attachmentReads = mutableMapOf<Long, Int>()

    private suspend fun updateSendDetail(id: String, gen: Long, identity: Settings.AuthSnapshot, detail: String) = updateState {
        // Detail from a superseded session or a changed login is ignored, and only receipts still
        // in the "submitting" phase take it.
        if (gen != generation.session || !settings.isCurrent(identity)) it
        else it.copy(sendReceipts = it.sendReceipts.map { r -> if (r.id == id && r.phase == "submitting") r.copy(detail = detail) else r })
    }

    fun renameSession(session: Session, title: String) {
        val i = state.value.instance ?: return
        val snapshotGeneration = generation.instance
        val identity = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            updateState { it.copy(busy = true, error = "") }
            val commandsRead = runCatching { api.commands(i.id, session.id) }
            if (commandsRead.isFailure) {
                updateState { it.copy(busy = false, error = "读取命令状态失败，无法重命名") }
                return@launch
            }
            val commands = commandsRead.getOrThrow()
            // A session with a running or queued command cannot be renamed.
            for (j in 0 until commands.length()) {
                val command = Command.from(commands.getJSONObject(j))
                if (command.running || command.queued) {
                    updateState { it.copy(busy = false, error = "会话正在运行，运行结束后才能重命名") }
                    return@launch
                }
            }
            val rename = runCatching {
                // Re-checked just before the rename call because reading commands takes time;
                // throwing here routes a changed identity or instance into the failure branch
                // instead of renaming.
                if (snapshotGeneration != generation.instance || !settings.isCurrent(identity)) throw IllegalStateException("身份或实例已变化")
                api.engineRenameSession(i.id, session.id, title)
            }
            if (rename.isSuccess) {
                if (snapshotGeneration != generation.instance) return@launch
                updateState { it.copy(busy = false, notice = "已重命名") }
                loadSessions()
            }
            rename.exceptionOrNull()?.let { error ->
                if (snapshotGeneration != generation.instance) return@launch
                updateState { it.copy(busy = false, error = error.message ?: "重命名失败") }
            }
        }
    }

    fun send(mode: String) {
        // Checked before the sending flag so a pending attachment read shows a notice rather than
        // being silently ignored.
        if ((attachmentReads[generation.session] ?: 0) > 0) {
            state.value = state.value.copy(notice = "附件仍在读取，请完成后发送")
            return
        }
        if (state.value.sending) return
        if (externalMode(state.value)) {
            state.value = state.value.copy(error = "当前为外部执行模式，请在完整工作台的外部任务输入框下发，或先停止外部执行并切回OA。")
            return
        }
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val draft = state.value.draft.trim()
        val attachments = state.value.attachments
        if (draft.isEmpty() && attachments.isEmpty()) return
        // An identical message whose delivery is still unconfirmed blocks a resend.
        if (state.value.sendReceipts.any { it.phase == "uncertain" && it.text == draft }) {
            verifyUncertainSends()
            state.value = state.value.copy(error = "上一条相同内容还未确认。可先核验；若确认需要重复执行，请点待确认消息下方的“仍要重发”。")
            return
        }
        // Generations and auth are captured here, before the launch, so runSend can tell whether
        // the session, instance or login changed while it ran.
        val sendGeneration = generation.session
        val sendReceiptKey = receiptKey(instance.id, session.id)
        val receiptId = UUID.randomUUID().toString()
        val instanceGeneration = generation.instance
        val auth = settings.snapshot()
        val images = attachments.filter { it.isImage && it.dataUri.isNotBlank() }.map { it.dataUri }
        val createdAt = System.currentTimeMillis()
        // Ids of the user messages already shown before this send.
        val receiptBaseline = state.value.messages.filter { it.role == "user" }.map { it.id }.toSet()
        val receiptAttachments = attachments.toList()
        // Counts a file as an image by its flag or by its "image/" MIME type, case-insensitively;
        // such sends start in a capability-check phase.
        val easyGetImageCapability = attachments.any { it.isImage || it.mimeType.startsWith("image/", true) }
        val sentReceipt = SendReceipt(
            id = receiptId,
            text = draft,
            images = images,
            createdAt = createdAt,
            baselineUserIds = receiptBaseline,
            attachments = receiptAttachments,
            mode = mode,
            clientId = receiptId,
            detail = if (easyGetImageCapability) "正在核验图片能力，尚未发送" else "正在准备提交",
        )
        val nextReceipts = state.value.sendReceipts + sentReceipt
        // The cache and the state get the same list, so both hold the new receipt.
        receiptCache[sendReceiptKey] = nextReceipts
        state.value = state.value.copy(sending = true, error = "", sendReceipts = nextReceipts)
        viewModelScope.launch(Dispatchers.IO) {
            runSend(
                attachments = attachments,
                sendGeneration = sendGeneration,
                instance = instance,
                session = session,
                draft = draft,
                mode = mode,
                receipt = sentReceipt,
                receiptKey = sendReceiptKey,
                receiptId = receiptId,
                instanceGeneration = instanceGeneration,
                auth = auth,
            )
        }
    }

}
