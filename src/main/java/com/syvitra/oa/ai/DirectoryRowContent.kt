/*
 * Builds the header row that shows which user directory is selected, as a composable run inside a
 * parent RowScope so it can take the leftover width. The title comes from the selected path: the
 * caller's own workspace, a named entry from the options, or a fallback label. When there are two
 * or more options, the row becomes a button that only sets the shared picker-open flag to true.
 * Whoever reads that flag shows the picker and resets it.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class DirectoryRowContent(
    private val directoryOptions: List<EmployeeWorkspace>,
    private val selectedDirectory: String,
    private val state: AppState,
    private val directoryPickerOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // With an empty option list nothing is emitted, not even an empty row.
        if (directoryOptions.isNotEmpty()) {
            // The own-workspace check wins first. Otherwise the first option whose path equals the
            // selection supplies its name with the possessive suffix, so a name "A" gives "A的目录".
            // An unmatched path or a null name falls through to the fixed fallback label.
            val directoryTitle =
                if (selectedDirectory == state.workspace) "我的目录"
                else directoryOptions.firstOrNull { it.path == selectedDirectory }?.name
                    ?.let { "${it}的目录" } ?: "当前目录"
            // The weight comes from the caller's RowScope, so this row shares width with its
            // siblings, and the 48dp minimum keeps a usable touch height.
            Row(
                modifier = with(scope) { Modifier.weight(1f) }
                    .heightIn(min = 48.dp)
                    .then(
                        // The picker is only reachable when there is more than one directory to choose from
                        if (directoryOptions.size > 1) Modifier
                            .clickable(role = Role.Button) {
                                // Only opens the picker here; nothing in this row ever sets the
                                // flag back to false.
                                directoryPickerOpen.value = true
                            }
                            .semantics(mergeDescendants = false) {
                                contentDescription = "切换用户目录"
                            }
                        else Modifier
                    ),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Folder, null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Weight 1f lets a long title shrink and end in an ellipsis on one line, so the
                // drop-down arrow stays visible.
                Text(
                    directoryTitle,
                    Modifier.weight(1f),
                    fontSize = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The arrow uses the same size check as the click handler, so it appears only when
                // tapping actually does something.
                if (directoryOptions.size > 1) Icon(
                    Icons.Default.ArrowDropDown,
                    null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
