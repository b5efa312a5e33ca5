/*
 * Renders one lazy-list row for an enabled skill reference, taken from items by index. Tapping the
 * row passes that reference to onInsert unless disabled is set. The separate remove label builds a
 * SkillsPanelRemoveReference from the shared scope, api, instance id and the saving, references
 * and error states, then invokes it. The row tap is gated only by disabled, and the remove tap
 * only by saving.value.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * 已启用 Skill 行内容；点击插入引用，移除按钮单独处理。
 */
private class SkillsPanelItemContent(
    private val items: List<SkillReference>,
    private val disabled: Boolean,
    private val onInsert: (SkillReference) -> Unit,
    private val saving: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val api: Api,
    private val instanceId: Int,
    private val references: MutableState<List<SkillReference>>,
    private val error: MutableState<String>,
) {
    /**
     * Operator extension on LazyItemScope, so it is called with a lazy item scope as receiver, for
     * example inside an item lambda of a lazy list.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws IndexOutOfBoundsException; the reference is captured by
        // both click handlers below.
        val reference = items[index]
        // Clickable comes before padding, so the padded area is part of the tap target, which is
        // at least 48dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(
                    enabled = !disabled,
                    role = Role.Button,
                    onClick = { onInsert(reference) },
                )
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text the width left after the remove label, so a long name or
            // path is cut with an ellipsis instead of crowding the label.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = reference.name,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = reference.path,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                text = "移除",
                modifier = Modifier
                    .clickable(
                        enabled = !saving.value,
                        role = Role.Button,
                    ) {
                        // A new remover is built on each tap and called at once through the
                        // trailing parentheses.
                        SkillsPanelRemoveReference(
                            scope = coroutineScope,
                            saving = saving,
                            api = api,
                            instanceId = instanceId,
                            reference = reference,
                            references = references,
                            errorMessage = error,
                        )()
                    }
                    .padding(horizontal = 8.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 15.sp,
            )
        }
    }
}
