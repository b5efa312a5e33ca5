/*
 * One pending activation: pool, account id, label and its request id.
 */
package com.syvitra.oa.ai.projects

data class QuotaActivation(
    val pool: String,
    val account: String,
    val label: String,
    val request: String,
)
