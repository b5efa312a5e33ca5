/*
 * Forwards each draft string to the view model's setDraft.
 */
package com.syvitra.oa.ai

private class SetDraftAction(
    private val receiver: AppViewModel,
) : (String) -> Unit {
    override fun invoke(draft: String) {
        receiver.setDraft(draft)
    }
}
