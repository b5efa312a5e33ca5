/*
 * Passes the text, the files and a model choice to the callback unless the session generation has
 * moved on. The choice is null when the object has no "model" object.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

suspend fun editableCommandReady(gen: Long, viewModel: AppViewModel, onReady: (String, List<CommandFile>, ModelChoice?) -> Unit, text: String, files: List<CommandFile>, obj: JSONObject) {
    if (gen != viewModel.generation.session) return
    val selected = obj.optJSONObject("model")?.let(ModelChoice::from)
    onReady(text, files, selected)
}
