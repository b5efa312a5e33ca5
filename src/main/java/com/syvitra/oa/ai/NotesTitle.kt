/*
 * Top-bar title whose text follows showLibrary, showing the notes-list heading in library view and
 * the editing heading otherwise.
 */
package com.syvitra.oa.ai

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class NotesTitle(private val showLibrary: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // maxLines = 1 keeps either heading on a single line in the bar.
        Text(
            text = if (showLibrary.value) "我的记事" else "编辑记事",
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
