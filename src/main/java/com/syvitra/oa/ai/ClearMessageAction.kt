/*
 * Wraps the view model's clearMessage call in a no-argument function object.
 */
package com.syvitra.oa.ai

private class ClearMessageAction(
    private val receiver: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.clearMessage()
    }
}
