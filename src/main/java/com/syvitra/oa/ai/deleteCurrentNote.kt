/*
 * Issues a DELETE for the current note's id and returns the API call's JSON reply.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

suspend fun deleteCurrentNote(viewModel: NotesViewModel, current: Note): JSONObject {
    return viewModel.api.call("DELETE", "/notes/${current.id}")
}
