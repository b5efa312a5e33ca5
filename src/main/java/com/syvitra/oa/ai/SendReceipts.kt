/*
 * Reconciles locally tracked sends with engine commands and chat history. reconcileSendReceipts
 * links receipts to commands and copies over their state. visibleSendReceipts runs that step
 * first, then hides receipts that a new user message already shows. receiptLabel picks a status
 * label, letting command state outrank the receipt's own phase.
 */
package com.syvitra.oa.ai

/**
 * commandId is the link when present; clientRequestId is used only when it is null. A receipt with
 * no linked command is returned unchanged.
 */
fun reconcileSendReceipts(receipts: List<SendReceipt>, commands: List<Command>): List<SendReceipt> {
  return receipts.map { receipt ->
    val command = commands.firstOrNull { candidate ->
      val linked = if (receipt.commandId != null) candidate.id == receipt.commandId
      else receipt.clientRequestId != null && candidate.clientRequestId == receipt.clientRequestId
      if (!linked) return@firstOrNull false
      // A linked command whose non-blank clientRequestId differs from the receipt's is skipped,
      // and the search moves on.
      receipt.clientRequestId == null || candidate.clientRequestId.isBlank() || candidate.clientRequestId == receipt.clientRequestId
    } ?: return@map receipt
    // Cancelled is checked before failed. Any other linked command counts as submitted.
    val status = when {
      command.status == "cancelled" -> "cancelled"
      command.failed -> "failed"
      else -> "submitted"
    }
    receipt.copy(
      commandId = command.id,
      phase = status,
      // A queued command may carry text, images, or both; otherwise the
      // receipt keeps its own images.
      text = command.promptText.takeIf { it != "null" && (it.isNotBlank() || command.files.isNotEmpty()) } ?: receipt.text,
      images = if (command.queued) command.images.map { it.uri } else receipt.images,
      imagesFromQueuedCommand = if (command.queued) command.images.isNotEmpty() else receipt.imagesFromQueuedCommand,
      engineMessageId = command.engineMessageId.ifBlank { receipt.engineMessageId },
    )
  }
}

fun visibleSendReceipts(
  receipts: List<SendReceipt>,
  messages: List<ChatMessage>,
  commands: List<Command> = emptyList(),
): List<SendReceipt> {
  // Message ids already claimed, so two receipts with identical text each hide behind a different
  // message.
  val consumed = mutableSetOf<String>()
  return reconcileSendReceipts(receipts, commands).filterNot { receipt ->
    // A pending request with a client request id is never hidden by a
    // matching chat message.
    if (receipt.clientRequestId != null && receipt.phase in setOf("uncertain", "submitting")) return@filterNot false
    // The match uses the engine message id if set, else trimmed text. The message must also be
    // created at most 5000 ms before the receipt: at=10000 accepts createdAt 5000, rejects 4999,
    // and 0 always passes.
    val message = messages.firstOrNull { m -> m.role == "user" && m.id !in receipt.knownUserIds && m.id !in consumed && (if (receipt.engineMessageId.isNotBlank()) m.id == receipt.engineMessageId else m.text.trim() == receipt.text.trim()) && (receipt.text.isNotBlank() || m.images.isNotEmpty()) && (m.createdAt == 0L || m.createdAt >= receipt.at - 5000) }
      ?: return@filterNot false
    consumed += message.id
    true
  }
}

/**
 * The first true branch wins; a null command falls through to the phase checks.
 */
fun receiptLabel(receipt: SendReceipt, command: Command?): String = when {
  command?.failed == true -> "执行失败"
  command?.status == "cancelled" || receipt.phase == "cancelled" -> "已撤回"
  command?.queued == true -> if (command.paused) "队列已暂停" else "已排队"
  command?.running == true -> "已提交，AI 正在执行"
  command?.finishedSeen == true -> "已完成，正在同步记录"
  // A non-blank detail replaces the default submitting text.
  receipt.phase == "submitting" -> receipt.detail.ifBlank { "正在提交…" }
  receipt.phase == "uncertain" -> "提交结果待确认，正在自动核验…"
  receipt.phase == "failed" -> "提交失败"
  else -> "已提交，等待执行"
}
