/*
 * Maps an index to the key computed for the item there.
 */
package com.syvitra.oa.ai

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
