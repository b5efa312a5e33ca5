package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val state: MutableState<AppState> = mutableStateOf(AppState())
    private val settings = Settings(application)
    private val receiptCache = mutableMapOf<String, List<SendReceipt>>()
    private val pendingSendStore = PendingSendStore(application)
    private val generation = SessionSync.Generation()

    fun verifyUncertainSends() {
        loadCommands()
        viewModelScope.launch(Dispatchers.IO) {
            loadHistory(false)
        }
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val gen = generation.session
        val identity = settings.snapshot()
        // Only receipts whose outcome is unknown and that can be matched by request id.
        val uncertain = state.value.sendReceipts.filter { it.phase == "uncertain" && it.clientRequestId != null }
        viewModelScope.launch(Dispatchers.IO) {
            for (receipt in uncertain) {
                // Checked before every readback, so the loop stops once the session changes or the
                // signed-in identity is no longer current.
                if (gen != generation.session || !settings.isCurrent(identity)) return@launch
                readbackSend(instance, session, receipt, gen, identity)
            }
        }
    }

    private suspend fun acceptSendReadback(
        instance: Int,
        session: String,
        receipt: SendReceipt,
        gen: Long,
        identity: Settings.AuthSnapshot,
    ) {
        withContext(Dispatchers.Main) {
            // Checked on the main thread, just before state is written, so a late readback cannot
            // alter a newer session's receipts.
            if (gen != generation.session || !settings.isCurrent(identity)) return@withContext
            state.value = state.value.copy(sendReceipts = state.value.sendReceipts.filterNot { it.id == receipt.id })
            receiptCache[receiptKey(instance, session)] = state.value.sendReceipts
        }
        // Keep local files that are still attached in the composer.
        val attachments = state.value.attachments
        // Files are deleted only when none of the receipt's local files is still attached in the
        // composer.
        val deleteFiles = receipt.files.none { file ->
            file.localFile != null && attachments.any { it.localFile == file.localFile }
        }
        pendingSendStore.remove(identity.key, instance, session, receipt.id, deleteFiles)
    }

    private suspend fun applyExactSendReceipt(
        instance: Int,
        session: String,
        receipt: SendReceipt,
        command: JSONObject,
        gen: Long,
        identity: Settings.AuthSnapshot,
    ) {
        if (gen != generation.session || !settings.isCurrent(identity)) return
        // optInt gives 0 when "id" is absent, so a missing id also takes the branch below and the
        // receipt stays uncertain.
        val commandId = command.optInt("id")
        if (commandId <= 0) {
            updateState {
                it.copy(
                    sending = false,
                    sendStatus = "\u56de\u6267\u7f3a\u5c11\u547d\u4ee4\u7f16\u53f7\uff0c\u7ed3\u679c\u4ecd\u5f85\u786e\u8ba4",
                )
            }
            return
        }
        // Any status other than cancelled or failed, including a missing one, counts as submitted.
        val commandStatus = when (command.optString("status")) {
            "cancelled" -> "cancelled"
            "failed" -> "failed"
            else -> "submitted"
        }
        updateState { s ->
            s.copy(
                sending = false,
                sendReceipts = s.sendReceipts.map {
                    if (it.id == receipt.id) it.copy(commandId = commandId, commandStatus = commandStatus) else it
                },
            )
        }
        // Removes the receipt just tagged above, so the cache written next no longer holds it.
        acceptSendReadback(instance, session, receipt, gen, identity)
        receiptCache[receiptKey(instance, session)] = state.value.sendReceipts
        loadCommands()
    }

    fun dismissSendReceipt(receiptId: String) {
        // A missing instance falls back to id 0, but a missing session skips the dismissal.
        val instanceId = state.value.instance?.id ?: 0
        val sessionId = state.value.session?.id ?: return
        val receipts = state.value.sendReceipts.filter { it.id != receiptId }
        receiptCache[receiptKey(instanceId, sessionId)] = receipts
        state.value = state.value.copy(sendReceipts = receipts, sendStatus = "")
        val identity = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            pendingSendStore.remove(identity.key, instanceId, sessionId, receiptId)
        }
    }
}
