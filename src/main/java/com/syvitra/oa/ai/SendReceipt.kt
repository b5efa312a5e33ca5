/*
 * One outgoing message as the client tracks it. It holds its text, attachments, send time, the
 * user messages already known and the links to its command.
 */
package com.syvitra.oa.ai

data class SendReceipt(
  val id: String,
  val text: String,
  val images: List<String>,
  val at: Long,
  val knownUserIds: Set<String>,
  val commandId: Int? = null,
  val phase: String = "submitting",
  val detail: String = "",
  val files: List<PendingAttachment> = emptyList(),
  val mode: String = "immediate",
  val clientRequestId: String? = null,
  val engineMessageId: String = "",
  val imagesFromQueuedCommand: Boolean = false,
)
