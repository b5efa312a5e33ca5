package com.syvitra.oa.ai

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NavIcon(
    private val vm: NotesViewModel,
    private val state: MutableState<NotesState>,
    private val onBack: () -> Unit,
    private val showLibrary: MutableState<Boolean>,
    private val showLeaveConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // All back handling goes through back(), which receives the view model, callback, notes
        // state and both view flags.
        IconButton(
            onClick = { back(vm, onBack, showLibrary, state, showLeaveConfirm) },
            content = ComposableSingletons.NotesScreenKt.lambda5,
        )
    }
}
