/*
 * Maps domain-task status codes and field keys to Chinese display labels; each function returns
 * its input unchanged when no label matches.
 */
package com.syvitra.oa.ai.projects

/**
 * Several codes share a label, e.g. "queued" and "waiting" both show 排队中, so a label can't be
 * turned back into one code.
 */
internal fun nativeTaskState(value: String): String = when (value) {
    "available" -> "查询结果：可注册"
    "premium" -> "溢价域名，以下单为准"
    "unknown" -> "结果待核对"
    "pending" -> "等待核对"
    "waiting" -> "排队中"
    "queued" -> "排队中"
    "running" -> "执行中"
    "previewing" -> "正在生成预览"
    "reviewing" -> "正在生成预览"
    "preview_ready" -> "等待确认"
    "review_ready" -> "等待确认"
    "submitting" -> "正在提交"
    "executing" -> "执行中"
    "registered" -> "已注册"
    "completed", "done", "succeeded" -> "已完成"
    "partial" -> "部分完成"
    "failed" -> "未完成，请查看原因"
    "preview_failed" -> "未完成，请查看原因"
    "recovery_required" -> "结果待核对"
    "reconciling" -> "正在核对"
    "aborted" -> "已取消"
    "cancelled" -> "已取消"
    "paused" -> "已暂停"
    "submitted" -> "等待核对"
    else -> value
}

/**
 * Matching is exact and case-sensitive; "domain" and "domains" both become 域名, and "id" and
 * "request_id" both become 任务编号.
 */
internal fun nativeTaskField(key: String): String = when (key) {
    "domain", "domains" -> "域名"
    "target" -> "目标"
    "request_id" -> "任务编号"
    "job_id" -> "原服务任务编号"
    "status" -> "状态"
    "result" -> "查询结果"
    "premium_price" -> "接口溢价报价"
    "price_note" -> "价格说明"
    "credential" -> "平台账号编号"
    "accounts" -> "授权账户"
    "action" -> "操作"
    "completed" -> "已完成数量"
    "progress" -> "执行进度"
    "confirmation" -> "确认文字"
    "path" -> "接口路径"
    "input" -> "操作参数"
    "total" -> "总数"
    "counts" -> "结果统计"
    "rows" -> "域名结果"
    "id" -> "任务编号"
    "name" -> "名称"
    "state" -> "状态"
    "error" -> "原因"
    "reason" -> "说明"
    "expires_at" -> "预览有效期"
    "steps" -> "执行步骤"
    "method" -> "请求方式"
    "created_at" -> "创建时间"
    "updated_at" -> "更新时间"
    "recovery_report" -> "恢复核对报告"
    "recovery_history" -> "核对记录"
    else -> key
}
