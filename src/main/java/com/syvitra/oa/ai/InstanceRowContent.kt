/*
 * Draws one selectable instance row with its name, a status line and a check on the selected
 * instance. InstanceSelectionRow builds an InstanceRowContent from its arguments and invokes it at
 * once. A new object is therefore made on each composition and holds only that call's values. A
 * tap anywhere on the row calls onSelect with the instance, and accessibility services treat the
 * row as a radio button.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class InstanceRowContent(
    private val selected: Boolean,
    private val onSelect: (Instance) -> Unit,
    private val instance: Instance,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        // The padding is applied after selectable, so the padded margin is part of the click area
        // as well.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .selectable(
                    selected = selected,
                    onClick = { onSelect(instance) },
                    role = Role.RadioButton,
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Long names are cut to two lines, ending with an ellipsis.
                Text(
                    text = instance.name,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The offline label takes precedence. An offline instance with 3 active sessions
                // shows only the offline text, while an online one with 0 sessions shows no status
                // line.
                if (!instance.online) {
                    Text(
                        text = "离线",
                        fontSize = 15.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else if (instance.activeSessionCount > 0) {
                    // This line appears only when the instance is online and the session count is
                    // above zero, and it uses the primary colour.
                    Text(
                        text = "${instance.activeSessionCount} 执行中",
                        fontSize = 15.sp,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }

            // The 12dp start padding keeps the check icon apart from the text column.
            if (selected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "当前实例",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }
    }
}

@Composable
internal fun InstanceSelectionRow(selected: Boolean, onSelect: (Instance) -> Unit, instance: Instance) =
    InstanceRowContent(selected, onSelect, instance)()
