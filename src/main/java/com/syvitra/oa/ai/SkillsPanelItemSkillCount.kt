/*
 * Renders the count header row of the lazy skill list from the shared skill state and a filtered
 * list computed beforehand.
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

// Header line with the total skill count and, while searching, the match count.
internal class SkillsPanelItemSkillCount(
    private val filteredSkills: List<SkillInfo>,
    private val skills: MutableState<List<SkillInfo>>,
    private val query: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // With 12 skills and a query matching 3, the line reads 当前实例 · 12 项技能 · 匹配 3 项; with a
        // blank query the match part is left off.
        Text(
            text = "当前实例 · " + skills.value.size + " 项技能" +
                (if (query.value.isNotBlank()) " · 匹配 " + filteredSkills.size + " 项" else ""),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp
        )
    }
}
