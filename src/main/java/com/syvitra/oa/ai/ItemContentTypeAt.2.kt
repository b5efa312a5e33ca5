package com.syvitra.oa.ai

/**
 * Looks up the content type for a list index; an index outside items throws.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
