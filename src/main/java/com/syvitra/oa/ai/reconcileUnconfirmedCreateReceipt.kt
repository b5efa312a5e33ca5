/*
 * Looks up the create receipt for a pending create by its client request id, passed through the
 * view model's encode.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

suspend fun reconcileUnconfirmedCreateReceipt(viewModel: NotesViewModel, pending: NotesDraftStore.UnconfirmedCreate): JSONObject {
    return viewModel.api.call("GET", "/notes/create-receipts?client_request_id=${viewModel.encode(pending.clientRequestId)}")
}
