/*
 * Resets the skill search and reloads skills and references on the IO dispatcher, writing the
 * results into shared Compose state. SkillsPanelAction keeps every input as a field, so the reload
 * can be passed around as a plain no-argument callback.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SkillsPanelAction(
    private val scope: CoroutineScope,
    private val skills: MutableState<List<SkillInfo>>,
    private val query: MutableState<String>,
    private val settings: Settings,
    private val enabled: Boolean,
    private val api: Api,
    private val instanceId: Int,
    private val references: MutableState<List<SkillReference>>,
    private val errorMessage: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        skillsPanelAction(
            scope = scope,
            skills = skills,
            query = query,
            settings = settings,
            enabled = enabled,
            api = api,
            instanceId = instanceId,
            references = references,
            errorMessage = errorMessage
        )
    }
}

/**
 * Clears the search and reloads the skills and references, as the panel does when its instance or
 * online state changes. Results for an identity that is no longer current are dropped.
 */
internal fun skillsPanelAction(
    scope: CoroutineScope,
    skills: MutableState<List<SkillInfo>>,
    query: MutableState<String>,
    settings: Settings,
    enabled: Boolean,
    api: Api,
    instanceId: Int,
    references: MutableState<List<SkillReference>>,
    errorMessage: MutableState<String>,
) {
    // Cleared before the launch, so the search empties at once even if the load later fails or its
    // result is dropped.
    query.value = ""
    scope.launch {
        // Taken before the IO call so that isCurrent can judge the result after the call returns.
        val snapshot = settings.snapshot()
        // readSkills yields a pair of the skill list and then the references; a failure sets only
        // the error text and leaves both lists as they were.
        runCatching { withContext(Dispatchers.IO) { readSkills(enabled, api, instanceId, snapshot) } }
            .onSuccess { if (settings.isCurrent(snapshot)) { skills.value = it.first; references.value = it.second; errorMessage.value = "" } }
            .onFailure { if (settings.isCurrent(snapshot)) errorMessage.value = it.message ?: "技能读取失败，请重试" }
    }
}
