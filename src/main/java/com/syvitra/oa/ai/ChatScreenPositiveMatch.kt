/*
 * Predicate on an Int pair that is true when both values are equal and positive, e.g. (3,3).
 */
package com.syvitra.oa.ai

internal class ChatScreenPositiveMatch : suspend (Pair<Int, Int>) -> Boolean {
    override suspend operator fun invoke(value: Pair<Int, Int>): Boolean =
        value.first == value.second && value.first > 0
}
