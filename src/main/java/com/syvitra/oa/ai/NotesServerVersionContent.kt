/*
 * Previews the server copy of a note next to a local draft, without replacing the draft. The
 * discard button only sets showDiscardConfirm to true. Whatever observes that flag carries out the
 * discard.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun NotesServerVersionContent(
    state: MutableState<NotesState>,
    showDiscardConfirm: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(
            text = "服务器版本（不会替换草稿）",
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        // A null serverNote gives an empty line. A blank title shows the unnamed placeholder
        // instead, clipped to one line.
        Text(
            text = state.value.serverNote?.title?.ifBlank { "（未命名）" } ?: "",
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The body is cut to three lines with an ellipsis.
        Text(
            text = state.value.serverNote?.body ?: "",
            fontSize = 15.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
        // No discard happens here. This click only raises the confirmation flag.
        TextButton(onClick = { showDiscardConfirm.value = true }) {
            Text("放弃草稿，使用服务器版本")
        }
    }
}
