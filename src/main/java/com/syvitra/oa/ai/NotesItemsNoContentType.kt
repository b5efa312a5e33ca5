/*
 * A content-type function that returns null for every note.
 */
package com.syvitra.oa.ai

internal object NotesItemsNoContentType : (Any?) -> Nothing?
{
    override operator fun invoke(note: Any?): Nothing?
    {
        return null
    }
}
