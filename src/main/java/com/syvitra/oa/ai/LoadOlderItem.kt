/*
 * Shows a full-width button that asks the view model to load older messages, with its label in a
 * separate composable.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.LoadOlderItem(viewModel: AppViewModel, state: AppState, restoring: MutableState<Boolean>) {
    // Remembering the reference per viewModel keeps one onClick instance across recompositions.
    val onLoadOlder = remember(viewModel) { viewModel::loadOlder }

    // Disabled while restoring, loading or syncing history, or while lastSyncedAt is not positive.
    TextButton(
        onClick = onLoadOlder,
        modifier = Modifier.fillMaxWidth(),
        enabled = !restoring.value && !state.loadingMessages && !state.historySyncing && state.lastSyncedAt > 0
    ) {
        LoadOlderLabel()
    }
}

@Composable
internal fun LoadOlderLabel() {
    Text("加载更早消息", fontSize = 15.sp)
}
