/*
 * Quota snapshot of one account in a pool, with optional credits.
 */
package com.syvitra.oa.ai.projects

data class QuotaAccount(
    val pool: String, val id: String, val name: String, val active: Boolean, val plan: String,
    val windows: List<QuotaWindow>, val credits: QuotaCredits?, val error: String
)
