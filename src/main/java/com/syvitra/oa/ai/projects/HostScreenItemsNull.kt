/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.syvitra.oa.ai.projects

object HostScreenItemsNull : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
