/*
 * Shared callback for any () -> Unit slot; invoking it does nothing.
 */
package com.syvitra.oa.ai

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
