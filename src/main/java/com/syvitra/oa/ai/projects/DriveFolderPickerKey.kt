/*
 * Adapts a per-item key function into an index lookup over items.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONObject

class DriveFolderPickerKey(
    private val key: (Any?) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
