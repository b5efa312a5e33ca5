/*
 * Supplies the picker's confirm-button text inside a Row: "restore" and "copy" get their own
 * labels, and any other action string gets the move label.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.material3.Text

internal class DriveFolderPickerButtonLabel(
    private val action: String,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.layout.RowScope.invoke() {
        Text(
            text = when (action) {
                "restore" -> "还原到这里"
                "copy" -> "复制到这里"
                else -> "移动到这里"
            },
        )
    }
}
