/*
 * Turns a per-note contentType function into a lookup by index over items.
 */
package com.syvitra.oa.ai

private class NotesItemsContentType(private val contentType: ((Any?) -> Any?), private val items: List<Note>) : (Int) -> Any?
{
    override operator fun invoke(index: Int): Any?
    {
        return contentType(items[index])
    }
}
