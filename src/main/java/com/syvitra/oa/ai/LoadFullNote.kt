package com.syvitra.oa.ai

// Loads the full copy of a note from the server.
internal fun loadFullNote(model: NotesViewModel, identity: Settings.AuthSnapshot, note: Note): Note =
    Note.from(model.api.callAs(identity, "GET", "/notes/" + note.id))
