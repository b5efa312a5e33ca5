/*
 * Renders one group as a name field above a row holding delete and move-up buttons, all disabled
 * while busy. Each handler is remembered with the group as key, so it is rebuilt whenever that
 * group value changes and never acts on a stale group.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun LazyItemScope.PromptGroupItem(
    items: List<PromptGroup>,
    index: Int,
    busy: Boolean,
    groups: MutableState<List<PromptGroup>>,
) {
    val group = items[index]
    OutlinedTextField(
        value = group.name,
        onValueChange = remember(group) { renamePromptGroup(groups, group) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("分组名称") },
    )
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        TextButton(onClick = remember(group) { RemovePromptGroup(groups, group) }, enabled = !busy) { Text("删除分组") }
        TextButton(
            onClick = remember(group) { MovePromptGroupUp(group, groups) },
            enabled = !busy && groups.value.firstOrNull()?.id != group.id,
        ) { Text("上移分组") }
    }
}
