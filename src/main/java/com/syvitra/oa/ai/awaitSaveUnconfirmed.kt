/*
 * Passes the snapshot, with site, uid and email, to the draft store's saveUnconfirmed.
 */
package com.syvitra.oa.ai

suspend fun awaitSaveUnconfirmed(viewModel: NotesViewModel, site: String, uid: Int, email: String, snapshot: NotesDraftStore.UnconfirmedCreate) {
    viewModel.draftStore.saveUnconfirmed(site, uid, email, snapshot)
}
