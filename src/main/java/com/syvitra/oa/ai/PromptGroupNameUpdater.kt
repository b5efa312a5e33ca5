/*
 * Builds a callback that gives the group with the matching id a new name, replacing the list held
 * in state.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState

internal fun renamePromptGroup(
    groupsState: MutableState<List<PromptGroup>>,
    group: PromptGroup,
): (String) -> Unit = { name ->
    groupsState.value = groupsState.value.map { if (it.id == group.id) it.copy(name = name) else it }
}
