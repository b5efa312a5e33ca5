package com.syvitra.oa.ai

import org.json.JSONObject

/** Reads the `next` cursor of a paged response; a missing, blank or `null` cursor reads as empty. */
object PaginationCursor {
    /** Accepts the response object or the cursor value itself. */
    fun read(value: Any?): String {
        val candidate = if (value is JSONObject) value.opt("next") else value
        // Non-string values, including JSONObject.NULL, read as empty, as does the literal "null".
        return (candidate as? String)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.takeUnless { it.equals("null", ignoreCase = true) }
            .orEmpty()
    }
}
