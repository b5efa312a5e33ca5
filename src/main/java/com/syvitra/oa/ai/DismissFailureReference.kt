package com.syvitra.oa.ai

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference whose invoke calls dismissFailure on its receiver.
 */
private class DismissFailureReference(model: Any?) :
    FunctionReferenceImpl(0, model, AppViewModel::class.java, "dismissFailure", "dismissFailure()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).dismissFailure()
    }
}
