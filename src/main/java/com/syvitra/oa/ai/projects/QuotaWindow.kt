/*
 * Holds one quota window; from fills in null percentages when they are absent or out of range.
 */
package com.syvitra.oa.ai.projects

data class QuotaWindow(
    val id: String,
    val remaining: Double?,
    val usedPercent: Double?,
    val resetAt: Long,
    val seconds: Long,
    val status: String,
)
