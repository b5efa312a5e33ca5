package com.syvitra.oa.ai

/**
 * Ignores its argument and returns null for every item passed in.
 */
internal object DefaultSessionItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
