package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback that hands every captured state holder to skillsPanelAction, so the call
 * site can pass it wherever a plain () -> Unit is expected.
 */
internal class SkillsPanelKtSkillsPanelAction(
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
