/*
 * A function that ignores its argument and always returns null.
 */
package com.syvitra.oa.ai.projects

private object DomainItemNullLambda : Function1<Any?, Any?> {
  override fun invoke(value: Any?): Any? = null
}
