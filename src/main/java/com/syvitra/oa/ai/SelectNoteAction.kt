/*
 * Click handler that selects the note in the model, then hides the library by clearing
 * showLibrary.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState

internal class SelectNoteAction(private val model: NotesViewModel, private val note: Note, private val showLibrary: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        model.selectNote(note)
        showLibrary.value = false
    }
}
