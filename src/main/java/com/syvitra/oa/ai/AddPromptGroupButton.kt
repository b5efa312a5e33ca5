/*
 * Button that appends a group with a random UUID id and an empty name to the shared groups state.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.UUID

@Composable
private fun LazyItemScope.AddPromptGroupButton(
    busy: Boolean,
    groups: MutableState<List<PromptGroup>>,
) {
    TextButton(
        onClick = { groups.value = groups.value + PromptGroup(UUID.randomUUID().toString(), "") },
        enabled = !busy && groups.value.size < 50,
    ) { Text("添加分组") }
}
