package com.syvitra.oa.ai

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index-based form of contentType; a null result is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
