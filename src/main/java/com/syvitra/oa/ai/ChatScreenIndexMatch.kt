/*
 * Predicate on an Int pair that is true when both values are equal and above the given index, e.g.
 * (5,5) with index 3.
 */
package com.syvitra.oa.ai

internal class ChatScreenIndexMatch(private val index: Int) : suspend (Pair<Int, Int>) -> Boolean {
    override suspend operator fun invoke(value: Pair<Int, Int>): Boolean =
        value.first == value.second && value.first > index
}
