/*
 * Sends the payload as a PATCH to the current note's path and returns the JSON reply.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

suspend fun awaitSaveUpdated(viewModel: NotesViewModel, current: Note, payload: JSONObject): JSONObject {
    return viewModel.api.call("PATCH", "/notes/${current.id}", payload)
}
