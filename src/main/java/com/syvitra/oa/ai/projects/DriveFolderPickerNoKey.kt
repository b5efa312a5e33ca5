/*
 * Returns null for every item, whatever it is given.
 */
package com.syvitra.oa.ai.projects

object DriveFolderPickerNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
