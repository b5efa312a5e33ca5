package com.syvitra.oa.ai

/**
 * Gives every item a null key, whatever the item.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
