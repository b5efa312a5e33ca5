/*
 * Fetches the note again from the server by its id, as the given identity.
 */
package com.syvitra.oa.ai

internal fun loadFreshNote(
    model: NotesViewModel,
    identity: Settings.AuthSnapshot,
    selected: Note,
) = Note.from(model.api.callAs(identity, "GET", "/notes/" + selected.id))
