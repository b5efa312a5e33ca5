/*
 * Applies a send receipt to the UI state once the send is read back, clearing only the draft,
 * error and attachments that still match the receipt, and only while the session generation and
 * auth snapshot are unchanged.
 */
package com.syvitra.oa.ai

private fun acceptSendReadback(
    gen: Long,
    model: AppViewModel,
    snapshot: Settings.AuthSnapshot,
    receipt: SendReceipt,
    instanceId: Int,
    sessionId: String,
) {
    if (gen == model.generation.session && model.settings.isCurrent(snapshot)) {
        // The draft is compared after trimming, so a draft edited after sending no longer equals
        // the receipt text and is kept.
        val cleared = model.state.value.draft.trim() == receipt.text
        if (cleared) model.settings.clearDraft(instanceId, sessionId)
        val current = model.state.value
        model.state.value = current.copy(
            error = if (current.error == receipt.detail || current.error.startsWith("提交结果待确认")) "" else current.error,
            attachments = if (current.attachments == receipt.files) emptyList() else current.attachments,
            draft = if (cleared) "" else current.draft,
        )
    }
}
