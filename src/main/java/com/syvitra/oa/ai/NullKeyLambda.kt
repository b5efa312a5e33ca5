/*
 * A single shared lambda that ignores its item and always returns null.
 */
package com.syvitra.oa.ai

private object NullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
