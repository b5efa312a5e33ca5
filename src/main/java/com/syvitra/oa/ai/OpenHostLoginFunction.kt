package com.syvitra.oa.ai

/**
 * Wraps the activity's host login opener as a no-argument function.
 */
private class OpenHostLoginFunction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openHostLogin()
    }
}
