/*
 * Renders the error panel of the notes screen: the error text from the shared state, then up to
 * three action buttons, each shown only while its condition holds. Button clicks call straight
 * into NotesViewModel. The draft button calls the model first and then onBack, so the draft is
 * kept before the screen is left.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun NotesScreenColumnContent(
    model: NotesViewModel,
    onBack: () -> Unit,
    state: MutableState<NotesState>
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        // The error text is drawn unconditionally, so it is always the first row of the column,
        // even when the error string is empty.
        Text(
            text = state.value.error,
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 15.sp
        )
        // hasUnconfirmedCreate and canRetryCreate are checked separately, so both buttons can show
        // at once.
        if (model.hasUnconfirmedCreate()) {
            TextButton(
                onClick = { model.reconcileUnconfirmedCreate() },
                modifier = Modifier.padding(top = 4.dp)
            ) {
                Text("核对是否已创建")
            }
        }
        if (model.canRetryCreate()) {
            TextButton(
                onClick = { model.retrySaveWithReceipt() },
                modifier = Modifier.padding(top = 4.dp)
            ) {
                Text("重试保存")
            }
        }
        if (state.value.dirty) {
            // Keeps the unsaved changes as a local draft, then leaves the screen.
            TextButton(
                onClick = {
                    model.leaveWithLocalDraft()
                    onBack()
                },
                modifier = Modifier.padding(top = 4.dp)
            ) {
                Text("保留本地草稿并返回")
            }
        }
    }
}
