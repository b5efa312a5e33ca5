/*
 * Removes one skill reference on the server and replaces the local reference list with the list
 * the server sends back.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SkillsPanelRemoveReference(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val api: Api,
    private val instanceId: Int,
    private val reference: SkillReference,
    private val references: MutableState<List<SkillReference>>,
    private val errorMessage: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // Raised before the launch and lowered after either outcome, so it stays true for the
        // whole request.
        saving.value = true
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // The reference is identified to the server by its path alone.
                    api.removeSkillReference(instanceId, reference.path)
                }
            }.onSuccess { array ->
                // The server answers with the remaining references.
                references.value = (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    // A missing name or path becomes an empty string through optString rather than
                    // throwing.
                    SkillReference(item.optString("name"), item.optString("path"))
                }
                // A success clears any earlier error; a failure keeps the old reference list.
                errorMessage.value = ""
            }.onFailure { e ->
                errorMessage.value = e.message ?: "移除技能引用失败，请重试"
            }
            saving.value = false
        }
    }
}
