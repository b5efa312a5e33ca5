/*
 * Click handler that passes the view model, the mode state and a MoveSessionGroupAction for this
 * group and target to change.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState

internal class MoveSessionGroupClick(
    private val group: SessionGroup,
    private val target: MutableState<String>,
    private val listVm: SessionListViewModel,
    private val mode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        change(listVm, mode, MoveSessionGroupAction(group, target))
    }
}
