/*
 * Wraps viewModel.verifyUncertainSends as a no-argument function object.
 */
package com.syvitra.oa.ai

private class VerifyUncertainSendsRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.verifyUncertainSends()
    }
}
