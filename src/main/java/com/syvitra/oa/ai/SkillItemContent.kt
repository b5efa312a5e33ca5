/*
 * Draws one row of a skill picker for the item at the given index. The row shows the name on one
 * line, an optional description of up to two lines, and a trailing insert label. Tapping anywhere
 * on the row passes that skill to onInsert, unless disabled is set.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.SkillItemContent(
    index: Int,
    filteredSkills: List<SkillInfo>,
    disabled: Boolean,
    onInsert: (SkillInfo) -> Unit,
) {
    // The index must lie within filteredSkills, or this lookup throws.
    val skill = filteredSkills[index]
    // Padding is applied after clickable, so the touch area covers the padded edges too. The 48dp
    // minimum height keeps short rows tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(
                enabled = !disabled,
                role = Role.Button,
            ) { onInsert(skill) }
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column the width left over after the trailing label, so long
        // names ellipsize instead of pushing the label off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = skill.name,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank description is skipped, so the row shrinks to the single name line.
            if (skill.description.isNotBlank()) {
                Text(
                    text = skill.description,
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // This is only a label; taps anywhere on the row are handled by the Row's clickable.
        Text(
            text = "插入",
            fontSize = 15.sp,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
