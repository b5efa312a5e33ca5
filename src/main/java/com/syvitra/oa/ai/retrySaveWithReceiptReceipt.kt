/*
 * Queries create-receipts by the pending create's client request id, passed through the view
 * model's encode before sending.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

suspend fun retrySaveWithReceiptReceipt(viewModel: NotesViewModel, pending: NotesDraftStore.UnconfirmedCreate): JSONObject {
    return viewModel.api.call("GET", "/notes/create-receipts?client_request_id=${viewModel.encode(pending.clientRequestId)}")
}
