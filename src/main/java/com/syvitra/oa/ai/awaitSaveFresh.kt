/*
 * Fetches the current note by its id with GET and returns the JSON result.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

suspend fun awaitSaveFresh(viewModel: NotesViewModel, current: Note): JSONObject {
    return viewModel.api.call("GET", "/notes/${current.id}")
}
