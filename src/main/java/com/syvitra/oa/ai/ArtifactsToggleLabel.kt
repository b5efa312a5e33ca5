/*
 * Builds the header label for a collapsible artifact group from the expanded flag, the group label
 * and the number of items.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ArtifactsToggleLabel(
    private val expanded: Boolean,
    private val label: String,
    private val items: List<Artifact>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // For example, expanded with label "Logs" and three items gives "▾ Logs · 3". weight(1f)
        // lets the label take the row's remaining width.
        Text(
            text = (if (expanded) "▾" else "▸") + " " + label + " · " + items.size,
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
