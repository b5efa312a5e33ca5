/*
 * Draws a row label whose text follows the shared showGroups state. It switches between
 * collapse-group-list and move-to-group wording on recomposition, with a drop-down arrow after it.
 * GroupsToggleLabel wraps a new instance so any RowScope can call it directly.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

class SessionActionsGroupLabel(private val showGroups: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        Text(
            (if (showGroups.value) "收起分组列表" else "移动到分组…"),
            modifier = Modifier.Companion.weight(1f),
            fontSize = 16.sp
        )
        Icon(Icons.Filled.ArrowDropDown, null)
    }
}

@Composable
internal fun RowScope.GroupsToggleLabel(showGroups: MutableState<Boolean>) = with(SessionActionsGroupLabel(showGroups)) { Content() }
