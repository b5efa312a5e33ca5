/*
 * Runs addSkillReference on the IO dispatcher, then writes the outcome into Compose state. On
 * success it rebuilds the reference list and leaves edit mode. On failure it sets only the form
 * error.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveSkillReferences(
    api: Api,
    currentInstanceId: Int,
    trimmedName: String,
    trimmedPath: String,
    references: MutableState<List<SkillReference>>,
    editing: MutableState<Boolean>,
    error: MutableState<String>,
    formError: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            addSkillReference(
                api = api,
                instanceId = currentInstanceId,
                trimmedName = trimmedName,
                trimmedPath = trimmedPath,
            )
        }
    }.onSuccess { data ->
        references.value = buildList {
            // Rebuilds the whole list from the returned data, replacing the current references
            // rather than appending to them.
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                add(SkillReference(item.optString("name"), item.optString("path")))
            }
        }
        editing.value = false
        // The screen-level error is cleared only on success; the failure path writes formError
        // instead.
        error.value = ""
    }.onFailure { exception ->
        formError.value = exception.message ?: "保存技能引用失败，请重试"
    }
    // Cleared after either outcome, so saving ends even when the call fails.
    saving.value = false
}
