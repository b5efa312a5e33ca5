/*
 * Sets the accessibility content description to a fixed Chinese prefix followed by the group's
 * name, so screen readers announce the group.
 */
package com.syvitra.oa.ai

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class MoveToGroupDescription(
    private val group: SessionGroup,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "移动到分组 " + group.name
    }
}
