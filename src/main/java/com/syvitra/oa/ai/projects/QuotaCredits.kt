/*
 * Credit state with a string balance; resetCreditsAvailable defaults to null.
 */
package com.syvitra.oa.ai.projects

data class QuotaCredits(
    val unlimited: Boolean,
    val hasCredits: Boolean,
    val balance: String,
    val resetCreditsAvailable: Int? = null,
)
