package com.syvitra.oa.ai.projects

data class QuotaPool(
    val id: String,
    val title: String,
    val status: String,
    val accounts: List<QuotaAccount>,
    /** Epoch millis of the snapshot the pool was read in; 0 when not provided. */
    val updatedAt: Long = 0,
) {
    /** Unique per snapshot, so it can key the pool's grid item. */
    val scope: String get() = id

    /** The highest plan any account of the pool shows, or null when none shows one. */
    val planType: String? get() = accounts.map { it.plan }.filter { it.isNotBlank() }
        .maxByOrNull { PLAN_ORDER.indexOf(it.lowercase()) }

    private companion object {
        val PLAN_ORDER = listOf("free", "go", "plus", "team", "pro", "enterprise")
    }
}
