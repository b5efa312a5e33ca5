/*
 * A constant function: whatever value it is given, the result is null.
 */
package com.syvitra.oa.ai.projects

private object DomainItemNullLambda3 : Function1<Any?, Any?> {
  override fun invoke(value: Any?): Any? = null
}
