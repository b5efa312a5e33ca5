package com.syvitra.oa.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.GroupHeaderItem(
  group: PromptGroup,
  templates: List<PromptTemplate>,
  collapsed: MutableState<Set<String>>,
  search: MutableState<String>
) {
  // Assigns a new set with this id toggled, so the state change is observed.
  TextButton(onClick = { collapsed.value = if (collapsed.value.contains(group.id)) collapsed.value - group.id else collapsed.value + group.id }) {
    // While searching, collapsed groups still show the expanded arrow.
    Text((if (collapsed.value.contains(group.id) && search.value.isBlank()) "▸" else "▾") + " ${group.name} · ${templates.size}")
  }
}
