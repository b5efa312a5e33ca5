/*
 * Shows row i of items as a NoteListItem, selected when its id equals the current note's id; a
 * click selects it through vm and sets showLibraryDelegate to false.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun NotesItemsContent(items: List<Note>, vm: NotesViewModel, stateDelegate: MutableState<NotesState>, showLibraryDelegate: MutableState<Boolean>, it: LazyItemScope, i: Int)
{
    val n = items[i]
    val selected = stateDelegate.value.current?.id == n.id
    NoteListItem(
        note = n,
        selected = selected,
        onClick = {
            vm.selectNote(n)
            showLibraryDelegate.value = false
        },
    )
}
