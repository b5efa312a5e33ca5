/*
 * Renders one workspace entry of a lazy list as a rounded surface whose colour marks the chosen
 * directory. The list calls DirectorySelectionItem with an index. It looks up the workspace,
 * decides selection by comparing its path with selectedPath, and passes that result, the options
 * and onSelect to DirectorySelectionSurfaceContent. That function returns the content lambda the
 * Surface draws.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.sp

internal class DirectorySelectionItem(
    private val items: List<EmployeeWorkspace>,
    private val selectedPath: String,
    private val onSelect: (EmployeeWorkspace) -> Unit,
    private val options: List<EmployeeWorkspace>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws IndexOutOfBoundsException, so the
        // list's item count has to match items.size.
        val workspace = items[index]
        // Selection goes by path equality alone, so any workspace whose path equals selectedPath
        // is drawn as selected.
        val isSelected = workspace.path == selectedPath

        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (isSelected) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
            content = DirectorySelectionSurfaceContent(
                workspace = workspace,
                isSelected = isSelected,
                options = options,
                onSelect = onSelect,
            ),
        )
    }
}

/** The selectable row inside a directory's surface: its name, its path, and a check on the chosen one. */
internal fun DirectorySelectionSurfaceContent(
    workspace: EmployeeWorkspace,
    isSelected: Boolean,
    options: List<EmployeeWorkspace>,
    onSelect: (EmployeeWorkspace) -> Unit,
): @Composable () -> Unit = {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).selectable(isSelected, role = Role.RadioButton) { onSelect(workspace) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Giving the text column weight 1f lets it take the remaining width, so the check icon
        // stays at the row's end.
        Column(Modifier.weight(1f)) {
            // A blank name falls back to the first option with the same path. For example, a name
            // of "  " with path "/w" and an option ("Docs", "/w") shows "Docs"; with no match it
            // shows an empty string.
            Text(workspace.name.ifBlank { options.firstOrNull { it.path == workspace.path }?.name.orEmpty() }, maxLines = 1)
            Text(workspace.path, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        // The check is drawn only on the selected row.
        if (isSelected) Icon(Icons.Default.Check, contentDescription = "当前目录", tint = MaterialTheme.colorScheme.primary)
    }
}
