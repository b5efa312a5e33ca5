/*
 * Forwards a call to the view model's dismissFailure so it can be passed as a no-argument
 * function.
 */
package com.syvitra.oa.ai

internal class DismissFailureReference(private val model: AppViewModel) : () -> Unit {
    override fun invoke() {
        model.dismissFailure()
    }
}
