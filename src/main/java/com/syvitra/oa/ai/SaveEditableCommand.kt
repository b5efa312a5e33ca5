/*
 * Sends an edit of a queued command, and when the session generation and identity still match, it
 * updates the command and its receipts locally, caches the receipts and reloads the commands.
 */
package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppViewModel.saveEditableCommand(
  command: Command, expected: List<CommandFile>, text: String, model: ModelChoice?,
  gen: Long, identity: Settings.AuthSnapshot,
) {
  // Only each expected file's name and mime go into the request.
  val expectedJson = JSONArray().also { array ->
    expected.forEach { file -> array.put(JSONObject().put("name", file.name).put("mime", file.mime)) }
  }
  runCatching { api.editQueuedCommand(command.id, text, expectedJson, model) }
    .onSuccess {
      if (gen != generation.session) return
      if (!settings.isCurrent(identity)) return
      updateState {
        // A receipt matches by command id, or, if it has no command id, by the same client request
        // id.
        it.copy(commands = it.commands.map { item ->
          if (item.id == command.id) item.copy(promptText = text, editableText = text, files = expected) else item
        }, queueBusy = false, sendReceipts = it.sendReceipts.map { receipt ->
          if (receipt.commandId == command.id ||
            (receipt.commandId == null && receipt.clientRequestId != null &&
              receipt.clientRequestId == command.clientRequestId)
          ) {
            receipt.copy(text = text)
          } else receipt
        }, notice = "命令已保存修改")
      }
      receiptCache[receiptKey(state.value.instance?.id ?: 0, state.value.session?.id.orEmpty())] =
        state.value.sendReceipts
      loadCommands()
    }
    .onFailure { error ->
      if (gen != generation.session) return
      // A failure does not prove the edit was rejected, so the command list is reloaded instead of
      // retried.
      updateState { it.copy(queueBusy = false) }
      updateState {
        it.copy(notice = "命令修改结果待核验：${error.message}；不会自动重发")
      }
      loadCommands()
    }
}
