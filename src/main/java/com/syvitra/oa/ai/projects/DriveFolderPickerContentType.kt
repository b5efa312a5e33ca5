/*
 * Adapts a per-item content-type function into an index lookup over items; bad indexes throw.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONObject

class DriveFolderPickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
