/*
 * Renders top-bar actions from NotesState: a sync button that pulls from the server, plus, in
 * editor view only, a save button that flushes in a launched coroutine; both recompose as state
 * flags change.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NotesTopBarActions(
    private val vm: NotesViewModel,
    private val scope: CoroutineScope,
    private val state: MutableState<NotesState>,
    private val showLibrary: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Sync is disabled while syncing, saving or loading, so this button cannot start a pull
        // during those states.
        IconButton(
            onClick = { vm.syncFromServer() },
            enabled = !state.value.syncing && !state.value.saving && !state.value.loading,
            content = {
                if (state.value.syncing || state.value.loading) {
                    // The spinner replaces the icon only for syncing or loading; saving alone
                    // keeps the icon, disabled.
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Sync, contentDescription = "同步记事")
                }
            },
        )
        if (!showLibrary.value) {
            // flush suspends, so it is launched in scope; saving needs unsaved changes and is
            // blocked during a save or conflict.
            TextButton(
                onClick = { scope.launch { vm.flush() } },
                enabled = state.value.dirty && !state.value.saving && !state.value.conflict,
                content = { Text("保存") },
            )
        }
    }
}
