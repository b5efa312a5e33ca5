/*
 * Adapts an item-based content type function to an index by looking up items[index] first.
 */
package com.syvitra.oa.ai

internal class SessionGroupItemContentTypeAt(
    private val contentType: ((Any?) -> Any?),
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
