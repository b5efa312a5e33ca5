/*
 * Applies a finished queue pause or resume request to the UI state. Parsed rows replace the
 * command list and set the paused flag. Without rows, the previous list, paused flag and sync
 * error stay as they were. The pending target clears once the outcome is confirmed or the server
 * rejects it with a 4xx.
 */
package com.syvitra.oa.ai

import org.json.JSONArray

/** 写入队列暂停/恢复请求完成后的快照。 */
internal fun AppViewModel.applyQueuePause(
    gen: Long,
    identity: Settings.AuthSnapshot,
    epoch: Long,
    rows: kotlin.Result<JSONArray>,
    failure: Throwable?,
    target: Boolean,
) {
    // A reply whose epoch no longer equals queueControlEpoch is ignored.
    if (gen != generation.session || !settings.isCurrent(identity) || epoch != queueControlEpoch) return
    val commands = rows.getOrNull()?.let { array -> List(array.length()) { Command.from(array.getJSONObject(it)) } }
    fun List<Command>.queuedAllMatch() = filter(Command::queued).all { it.paused == target }
    // Counts as confirmed when every queued row's paused flag equals target. With no queued rows,
    // all() is true, so this also counts as confirmed.
    val confirmedTarget = commands != null && commands.queuedAllMatch()
    val rejected = failure as? OaException
    // 服务端拒绝（4xx）时显示拒绝原因，而不是“结果待确认”
    val failureRejected = rejected?.status in 400..499
    state.value = state.value.copy(
        commands = commands ?: state.value.commands,
        queueSyncError = if (commands != null) "" else state.value.queueSyncError,
        queuePaused = if (commands != null) commands.any { it.queued && it.paused } else state.value.queuePaused,
        queueTargetPaused = if (confirmedTarget || failureRejected) null else target,
        error = when {
            confirmedTarget -> ""
            failureRejected -> rejected?.message ?: "队列操作被拒绝"
            else -> "队列操作结果待确认，请点击“核验队列状态”；不会重复发送操作"
        },
        notice = if (confirmedTarget) {
            if (target) "队列已暂停，当前运行不受影响" else "队列已恢复；空闲后按顺序发送，当前运行不会被打断"
        } else {
            ""
        },
    )
}
