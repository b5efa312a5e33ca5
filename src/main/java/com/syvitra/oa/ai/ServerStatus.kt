/*
 * Turns status codes into display labels and passes unknown codes through unchanged.
 */
package com.syvitra.oa.ai

object ServerStatus {
    fun label(status: String): String = when (status) {
        "ready" -> "工作桥就绪"
        "pending" -> "安装 / 更新中"
        "error" -> "工作桥异常"
        "" -> "未知"
        else -> status
    }
}
