/*
 * Filters model choices by disabled keys, denied providers and per-provider id allowlists.
 */
package com.syvitra.oa.ai

data class InstanceModelPolicy(
    val disabled: Set<String> = emptySet(),
    val deniedProviders: Set<String> = emptySet(),
    val allowlists: Map<String, Set<String>> = emptyMap()
) {
    /**
     * A provider without an allowlist entry allows any id; an empty allowlist allows none.
     */
    fun allows(choice: ModelChoice): Boolean = choice.key !in disabled &&
        choice.provider !in deniedProviders &&
        allowlists[choice.provider]?.contains(choice.id) ?: true
}
