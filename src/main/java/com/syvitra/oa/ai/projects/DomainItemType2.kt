/*
 * Looks up the item at an index and returns its content type.
 */
package com.syvitra.oa.ai.projects

private class DomainItemType2(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
