/*
 * Channel record: flags plus protocol, base URL and models, which default to empty.
 */
package com.syvitra.oa.ai.projects

data class QuotaChannel(
    val name: String,
    val enabled: Boolean,
    val supported: Boolean,
    val protocol: String = "",
    val baseUrl: String = "",
    val models: List<String> = emptyList(),
)
