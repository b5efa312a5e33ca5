package com.syvitra.oa.ai

import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * Hands the same MutableState holders to all three slots, so a value one slot writes is read by
 * the others on recomposition.
 */
@Composable
private fun NotesTopBarContent(
    showLibrary: androidx.compose.runtime.MutableState<Boolean>,
    vm: NotesViewModel,
    state: androidx.compose.runtime.MutableState<NotesState>,
    onBack: () -> Unit,
    showLeaveConfirm: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope
) {
    TopAppBar(
        title = { NotesTopBarTitle(showLibrary = showLibrary) },
        navigationIcon = {
            NotesTopBarNavigation(
                vm = vm,
                state = state,
                onBack = onBack,
                showLibrary = showLibrary,
                showLeaveConfirm = showLeaveConfirm
            )
        },
        actions = {
            NotesTopBarActions(
                vm = vm,
                scope = scope,
                state = state,
                showLibrary = showLibrary
            )
        }
    )
}
