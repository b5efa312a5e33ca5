package com.syvitra.oa.ai

data class ExecutionFeedback(
    val title: String,
    val detail: String,
    val startedAt: Long = 0,
    val active: Boolean = false,
    val failed: Boolean = false,
    val waiting: Boolean = false
)
