/*
 * Swaps a group with the one before it in a copy of the list, then stores the copy in the state.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState
import java.util.Collections

internal class MovePromptGroupUp(
    private val group: PromptGroup,
    private val groups: MutableState<List<PromptGroup>>,
) : () -> Unit {
    override fun invoke() {
        val value = groups.value.toMutableList()
        val index = value.indexOf(group)
        // Needs an index above 0; PromptGroupItem disables this button for the first group.
        Collections.swap(value, index, index - 1)
        groups.value = value
    }
}
