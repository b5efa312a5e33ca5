/*
 * Turns a per-note key function into a lookup by index over items.
 */
package com.syvitra.oa.ai

private class NotesItemsKey(private val key: ((Any?) -> Any?), private val items: List<Note>) : (Int) -> Any?
{
    override operator fun invoke(index: Int): Any?
    {
        return key(items[index])
    }
}
