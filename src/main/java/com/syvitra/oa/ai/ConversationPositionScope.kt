package com.syvitra.oa.ai

/**
 * 会话阅读位置的作用域键——站点、身份、epoch、WebView 实例与会话 id 任一变化，内存里就落进另一格位置。
 */
internal data class ConversationPositionScope(
    val site: String,
    val identity: String,
    val epoch: Long,
    val instance: Int,
    val session: String,
)
