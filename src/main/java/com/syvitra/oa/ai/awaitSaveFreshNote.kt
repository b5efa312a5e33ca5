/*
 * Reads the given note by its id with GET and returns the API call's JSON.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

suspend fun awaitSaveFreshNote(viewModel: NotesViewModel, note: Note): JSONObject {
    return viewModel.api.call("GET", "/notes/${note.id}")
}
