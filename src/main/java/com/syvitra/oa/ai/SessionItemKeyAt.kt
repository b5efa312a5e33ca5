package com.syvitra.oa.ai

/**
 * Index-to-key adapter that fetches items[index], which must be in range, and applies key.
 */
internal class SessionItemKeyAt(
    private val key: ((Any?) -> Any?),
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
