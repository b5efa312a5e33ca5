/*
 * Assembles the notes screen's top app bar from a title, a navigation icon and an actions slot.
 * Each part is delegated to a helper object that is built from the shared MutableState holders and
 * then invoked on the spot, so every recomposition builds fresh helpers. The holders and the view
 * model are passed through unchanged.
 */
package com.syvitra.oa.ai

import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * TopAppBar is marked experimental in Material3, so using it needs this opt-in.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun NotesTopBarContent(
    showLibrary: androidx.compose.runtime.MutableState<Boolean>,
    vm: NotesViewModel,
    state: androidx.compose.runtime.MutableState<NotesState>,
    onBack: () -> Unit,
    showLeaveConfirm: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope
) {
    // The actions slot builds NotesTopBarActions, also given the coroutine scope, and calls its
    // invoke() inside with.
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
            with(NotesTopBarActions(
                vm = vm,
                scope = scope,
                state = state,
                showLibrary = showLibrary
            )) { invoke() }
        }
    )
}

@Composable
internal fun NotesTopBarTitle(showLibrary: androidx.compose.runtime.MutableState<Boolean>) =
    NotesTitle(showLibrary)()

@Composable
internal fun NotesTopBarNavigation(
    vm: NotesViewModel,
    state: androidx.compose.runtime.MutableState<NotesState>,
    onBack: () -> Unit,
    showLibrary: androidx.compose.runtime.MutableState<Boolean>,
    showLeaveConfirm: androidx.compose.runtime.MutableState<Boolean>,
) = NavIcon(vm, state, onBack, showLibrary, showLeaveConfirm)()
