package com.syvitra.oa.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item content. The index must be valid for items, because items[index] throws for
 * anything out of range.
 */
internal class DirectorySelectionItem(
    private val items: List<EmployeeWorkspace>,
    private val selectedPath: String,
    private val onSelect: (EmployeeWorkspace) -> Unit,
    private val options: List<EmployeeWorkspace>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val workspace = items[index]
        // Selection compares paths rather than instances, so a workspace that is reloaded with the
        // same path stays highlighted.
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
