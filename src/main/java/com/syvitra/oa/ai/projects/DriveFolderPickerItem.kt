/*
 * Draws an up-one-level row with a folder icon, and an arrow in place of a title. Clicking finds
 * the open folder in all whose id equals parent.value. It then writes that folder's parent id into
 * parent, so readers of that state recompose one level higher.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class DriveFolderPickerItem(
    private val all: List<JSONObject>,
    private val parent: MutableState<String>,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        // Moves up to the parent of the currently opened folder.
        val onClick = remember(all) {
            {
                val current = all.firstOrNull { it.optString("id") == parent.value }
                // No matching folder, or a folder without a parent field, both leave an empty
                // string here.
                parent.value = current?.optString("parent").orEmpty()
            }
        }
        ListItem(
            headlineContent = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                )
            },
            modifier = Modifier.clickable(onClick = onClick),
            leadingContent = {
                Icon(
                    imageVector = Icons.Filled.Folder,
                    contentDescription = null,
                )
            },
        )
    }
}
