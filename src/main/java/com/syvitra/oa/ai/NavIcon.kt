package com.syvitra.oa.ai

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
            content = { Text("←") },
        )
    }
}

/**
 * The editor view saves the local draft and returns to the list; the list closes the screen only
 * when nothing is dirty, saving, in conflict or awaiting create confirmation.
 */
internal fun back(
    vm: NotesViewModel,
    onBack: () -> Unit,
    showLibrary: MutableState<Boolean>,
    state: MutableState<NotesState>,
    showLeaveConfirm: MutableState<Boolean>,
) {
    val s = state.value
    if (!showLibrary.value) {
        vm.persistLocalDraft()
        showLibrary.value = true
    } else if (!s.dirty && !s.saving && !s.conflict && !vm.hasUnconfirmedCreate()) {
        onBack()
    } else {
        showLeaveConfirm.value = true
    }
}
