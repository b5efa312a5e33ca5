/*
 * Merges restored send receipts into state and the receipt cache only when the selection is still
 * current.
 */
package com.syvitra.oa.ai

internal fun AppViewModel.selectSessionRestore(
  selectedGen: Long,
  identity: Settings.AuthSnapshot,
  restored: List<SendReceipt>,
  instanceId: Int,
  session: Session,
) {
  if (selectedGen == generation.session && settings.isCurrent(identity)) {
    // distinctBy keeps the first entry for each id, so receipts already in state win over restored
    // ones.
    val combined = (state.value.sendReceipts + restored).distinctBy { it.id }
    state.value = state.value.copy(
      sendReceipts = combined,
    )
    receiptCache[receiptKey(instanceId, session.id)] = combined
  }
}
