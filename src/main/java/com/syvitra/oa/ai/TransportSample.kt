/*
 * Holds one transport measurement; only queueMs and connectMs are nullable, so an absent timing
 * stays distinct from zero.
 */
package com.syvitra.oa.ai

data class TransportSample(
    val operation: String,
    val durationMs: Long,
    val queueMs: Long? = null,
    val connectMs: Long? = null,
    val connectionReused: Boolean = false,
    val errorCode: String = "",
    val status: String = "",
    val at: String = "",
    val responseBytes: Long = 0,
    val requestBytes: Long = 0,
    val traceId: String = ""
)
