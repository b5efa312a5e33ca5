/*
 * Content-type function that returns null for every item, ignoring it.
 */
package com.syvitra.oa.ai

private object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
