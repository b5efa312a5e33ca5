/*
 * Looks up the item at an index and returns its key.
 */
package com.syvitra.oa.ai.projects

private class DomainItemKey3(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
