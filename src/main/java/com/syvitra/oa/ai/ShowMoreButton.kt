/*
 * Full-width lazy-list button that raises one group's display limit by 40 per click, keeping it in
 * a shared map from group id to limit, with its text taken from ShowMoreLabel.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class ShowMoreButton(
  private val groupLimits: MutableState<Map<String, Int>>,
  private val group: SessionGroup,
  private val limit: Int,
  private val pinnedFirst: List<Session>
) {
  @Composable
  fun LazyItemScope.Content() {
    val onClick = remember(groupLimits, group, limit) {
      { groupLimits.value = groupLimits.value + (group.id to (limit + 40)) }
    }
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
      ShowMoreLabel(limit, pinnedFirst).run { Content() }
    }
  }
}
