/*
 * Transforms SessionGroups by calling move with this group's id and the target state's value, read
 * when invoked rather than when built.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState

internal class MoveSessionGroupAction(
    private val group: SessionGroup,
    private val target: MutableState<String>,
) : (SessionGroups) -> SessionGroups {
    override fun invoke(it: SessionGroups): SessionGroups {
        return it.move(target.value, group.id)
    }
}
