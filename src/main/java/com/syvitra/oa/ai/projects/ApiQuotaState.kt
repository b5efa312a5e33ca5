/*
 * Holds one immutable view of a quota account: connection and login flags, the latest quota
 * snapshot, error and notice text, and pending switches keyed by string, changed through the data
 * class copy.
 */
package com.syvitra.oa.ai.projects

data class ApiQuotaState(
    val accountName: String = "",
    val connected: Boolean = false,
    val loading: Boolean = false,
    val snapshot: QuotaSnapshot? = null,
    val error: String = "",
    val notice: String = "",
    val connecting: Boolean = false,
    val needsLogin: Boolean = false,
    val needsConfirmation: Boolean = false,
    val switching: Boolean = false,
    val pendingSwitches: Map<String, QuotaActivation> = emptyMap(),
    val switchProtectionError: Boolean = false,
    val switchStatus: String = "",
    val subject: String = "",
    /** Counts successful quota reads; zero until the first one lands. */
    val revision: Long = 0,
) {
    /**
     * Empty, not null, when no snapshot has been read yet.
     */
    val pools: List<QuotaPool> get() = snapshot?.pools.orEmpty()
    /**
     * Reflects only the switching flag; loading and connecting don't count.
     */
    val operationPending: Boolean get() = switching
}
