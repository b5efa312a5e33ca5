/*
 * Removes every group whose id matches the given group's, by assigning a filtered list to the
 * state.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState

internal class RemovePromptGroup(
    private val groups: MutableState<List<PromptGroup>>,
    private val group: PromptGroup,
) : () -> Unit {
    override fun invoke() {
        val value = groups.value
        groups.value = value.filterNot { item -> item.id == group.id }
    }
}
