package com.syvitra.oa.ai

/**
 * Wraps the activity's API login opener as a no-argument function.
 */
private class OpenApiLoginFunction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openApiLogin()
    }
}
