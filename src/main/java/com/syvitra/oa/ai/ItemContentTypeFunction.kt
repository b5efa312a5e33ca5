/*
 * Turns a per-item content-type lambda into an index lookup over items.
 */
package com.syvitra.oa.ai

private class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
