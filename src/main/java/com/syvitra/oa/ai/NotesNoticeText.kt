/*
 * Shows the notice string from the shared notes state in the primary-container text colour,
 * reading state.value again on each recomposition.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun NotesNoticeText(state: MutableState<NotesState>) {
    // An empty notice still produces this Text with its padding, so the padding space stays on
    // screen.
    Text(
        text = state.value.notice,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontSize = 15.sp
    )
}
