package com.syvitra.oa.ai

/**
 * Gives every item a null key, whatever the item.
 * Returns null for every item, so a lazy list falls back to keying items by their position.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
