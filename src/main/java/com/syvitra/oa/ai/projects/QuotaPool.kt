package com.syvitra.oa.ai.projects

data class QuotaPool(
    val id: String,
    val name: String,
    val status: String,
    val accounts: List<QuotaAccount>,
)
