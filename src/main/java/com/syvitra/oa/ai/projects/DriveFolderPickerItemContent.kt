/*
 * Draws the entry row at a given index: the name clipped to two lines with an ellipsis, an icon
 * chosen by DriveFileIcon from the same JSON object, and a trailing arrow. Clicking descends into
 * that entry by storing its id in parent.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

class DriveFolderPickerItemContent(
    private val items: List<JSONObject>,
    private val parent: MutableState<String>,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this throws.
        val row = items[index]
        // Keyed on row, so a different object at this index gets a fresh handler that captures its
        // own id.
        val onClick = remember(row) {
            {
                // getString throws JSONException when id is absent, unlike the optString reads
                // used elsewhere.
                parent.value = row.getString("id")
            }
        }
        ListItem(
            headlineContent = {
                Text(
                    text = row.optString("name"),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            modifier = Modifier.clickable(onClick = onClick),
            leadingContent = {
                DriveFileIcon(row)
            },
            trailingContent = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                )
            },
        )
    }
}
