/*
 * Labels a pin toggle inside a Row, showing the unpin text when draftPinned is true and the pin
 * text otherwise.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PinButtonLabel(state: MutableState<NotesState>) {
    Text(
        text = if (state.value.draftPinned) "取消置顶" else "置顶",
        fontSize = 15.sp
    )
}
