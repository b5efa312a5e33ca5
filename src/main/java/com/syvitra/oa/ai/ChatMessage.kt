/*
 * Holds one chat message; latestEventAt defaults to createdAt, and the tool, model and token
 * fields default to empty or null.
 */
package com.syvitra.oa.ai

data class ChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val tools: List<String>,
    val images: List<String>,
    val createdAt: Long,
    val activeTools: List<String> = emptyList(),
    val model: ModelChoice? = null,
    val latestToolMessageId: String = "",
    val latestEventAt: Long = createdAt,
    val tokens: TokenUsage? = null
)
