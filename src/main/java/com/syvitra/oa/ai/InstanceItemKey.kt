/*
 * Maps a list index to the key of that Instance.
 */
package com.syvitra.oa.ai

internal class InstanceItemKey(
    private val key: (Instance) -> Any,
    private val items: List<Instance>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
