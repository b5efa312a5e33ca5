/*
 * Draws the given group's name as a single Text, called from within a row's content.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GroupNameLabel(
    private val group: SessionGroup,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(group.name)
    }
}
