/*
 * Renders a single muted text row inside a lazy list, with its wording chosen by whether the
 * search query is blank.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shown when there are no skills at all, or none matching the current query.
internal class SkillsPanelItemEmptyMessage(
    private val query: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only a blank query reads as having no skills at all; a query of only spaces also counts
        // as blank, so it shows the no-skills text too.
        Text(
            text = if (query.value.isBlank()) "当前实例尚未提供技能。" else "没有匹配的技能，请换个关键词。",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp
        )
    }
}
