/*
 * Five token counters, each defaulting to zero; total is recomputed as their sum on every read.
 */
package com.syvitra.oa.ai

data class TokenUsage(
    val input: Long = 0,
    val output: Long = 0,
    val reasoning: Long = 0,
    val cacheRead: Long = 0,
    val cacheWrite: Long = 0
) {
    val total: Long
        get() = input + output + reasoning + cacheRead + cacheWrite
}
