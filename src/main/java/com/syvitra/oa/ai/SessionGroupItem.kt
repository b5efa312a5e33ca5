/*
 * Renders the group at a given index as a full-width button at least 56 dp tall. Its click handler
 * and semantics description are remembered per group, and it is disabled while enhancements report
 * busy.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class SessionGroupItem(
    private val items: List<SessionGroup>,
    private val active: SessionListEnhancements?,
    private val listVm: SessionListViewModel,
    private val target: MutableState<String>,
    private val mode: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie in 0 until items.size, or the lookup throws.
        val group = items[index]
        // Disabled only when enhancements exist and report busy; a null enhancements object leaves
        // the button enabled.
        val enabled = !(active?.busy ?: false)
        var modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
        val description = remember(group) { MoveToGroupDescription(group) }
        modifier = modifier.semantics(mergeDescendants = false, properties = description)
        // Reused across recompositions until the view model or group changes. Target and mode are
        // not keys, but their values are read only when clicked.
        val onClick = remember(listVm, group) {
            MoveSessionGroupClick(group, target, listVm, mode)
        }
        TextButton(onClick = onClick, modifier, enabled = enabled) { GroupNameLabel(group)(this) }
    }
}
