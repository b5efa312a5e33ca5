/*
 * Maps a list index to the content type of that Instance.
 */
package com.syvitra.oa.ai

internal class InstanceItemContentType(
    private val contentType: (Instance) -> Any?,
    private val items: List<Instance>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
