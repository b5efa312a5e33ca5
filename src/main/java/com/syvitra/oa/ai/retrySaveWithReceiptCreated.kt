/*
 * Posts the given payload to /notes and returns the API call's JSON reply.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

suspend fun retrySaveWithReceiptCreated(viewModel: NotesViewModel, payload: JSONObject): JSONObject {
    return viewModel.api.call("POST", "/notes", payload)
}
