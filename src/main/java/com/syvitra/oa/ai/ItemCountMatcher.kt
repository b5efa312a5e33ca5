/*
 * This suspending predicate is true only when the index equals the captured item count.
 */
package com.syvitra.oa.ai

private class ItemCountMatcher(
    private val itemCount: Int,
) : suspend (Int) -> Boolean {
    override suspend fun invoke(index: Int): Boolean {
        return index == itemCount
    }
}
