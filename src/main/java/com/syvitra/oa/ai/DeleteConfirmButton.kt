/*
 * Delete button for a confirmation dialog that hides the dialog and then deletes the current note
 * through the view model.
 */
package com.syvitra.oa.ai

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeleteConfirmButton(
    private val vm: NotesViewModel,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The dialog flag is cleared before deleteCurrent runs, so the prompt closes on the same
        // click.
        TextButton(
            onClick = { showDeleteConfirm.value = false; vm.deleteCurrent() },
            content = { Text("删除") },
        )
    }
}
