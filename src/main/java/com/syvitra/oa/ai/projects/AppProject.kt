/*
 * Lists the app's projects, each with a stable id and a Chinese title and description.
 */
package com.syvitra.oa.ai.projects

internal enum class AppProject(
    val id: String,
    val title: String,
    val description: String,
) {
    AI("ai-workbench", "AI 工作台", "会话、记事与服务器关联"),
    API("api-gateway", "光算 API", "账号额度与重置时间"),
    HOST("host-center", "Host 服务器", "原生脑图与服务器操作"),
    DRIVE("private-drive", "光算网盘", "独立私有文件与传输"),
    DOMAIN("domain-operations", "域名操作", "独立域名任务、DNS 与组合队列");

    companion object {
        /**
         * An unknown or null id falls back to AI.
         */
        fun from(id: String?): AppProject = entries.firstOrNull { it.id == id } ?: AI
    }
}
