/*
 * Turns the command list and submission flags into at most one status card and draws it with an
 * elapsed-time label. executionFeedback picks a single state by a fixed priority and returns null
 * when nothing applies. ExecutionFeedbackView draws that state using a current time supplied by
 * its caller, and executionElapsedLabel formats the running time.
 */
package com.syvitra.oa.ai

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * waiting marks states held by the user or a queue, failed selects the error colour, and active
 * chooses a moving progress bar over a static divider; a startedAt of 0 hides the timer.
 */
data class ExecutionFeedback(
    val title: String,
    val detail: String,
    val startedAt: Long = 0,
    val active: Boolean = false,
    val failed: Boolean = false,
    val waiting: Boolean = false
)

internal fun executionFeedback(
    commands: List<Command>,
    submitting: Boolean,
    needsAnswer: Boolean,
    tools: List<String>,
    remotelyActive: Boolean = false,
    submissionDetail: String = "",
): ExecutionFeedback? {
    /**
     * When several commands are running, the one started most recently supplies the timer.
     */
    val activeCommand = commands
        .filter(Command::running)
        .maxByOrNull(Command::startedAt)

    /**
     * Branch order is the priority: a pending answer beats a running command, which beats remote
     * activity, then submission, then the queue, then failures. A failure therefore stays hidden
     * while anything else is in progress.
     */
    return when {
        needsAnswer ->
            ExecutionFeedback(
                title = "等待你的确认",
                detail = "完成下方授权或提问后继续",
                startedAt = activeCommand?.startedAt ?: 0L,
                active = false,
                failed = false,
                waiting = true,
            )
        activeCommand != null ->
            ExecutionFeedback(
                title = "AI 正在执行",
                detail = if (tools.isEmpty()) {
                    "正在处理你的请求"
                } else {
                    "正在使用 ${tools.joinToString("、")}"
                },
                startedAt = activeCommand.startedAt,
                active = true,
                failed = false,
                waiting = false,
            )
        remotelyActive ->
            ExecutionFeedback(
                title = "AI 正在执行",
                detail = "已同步会话运行状态",
                startedAt = 0L,
                active = true,
                failed = false,
                waiting = false,
            )
        submitting ->
            ExecutionFeedback(
                title = "正在提交",
                detail = submissionDetail.ifBlank { "正在将消息送往 OA" },
                startedAt = 0L,
                active = true,
                failed = false,
                waiting = false,
            )
        commands.any(Command::queued) ->
            ExecutionFeedback(
                title = if (commands.any { it.queued && it.paused }) "队列已暂停" else "等待执行",
                detail = "${commands.count(Command::queued)} 条消息在队列中",
                startedAt = 0L,
                active = false,
                failed = false,
                waiting = true,
            )
        commands.any(Command::failed) -> {
            // The first failed command in list order supplies the message, not the latest one.
            val failed = commands.first(Command::failed)
            ExecutionFeedback(
                title = "执行失败",
                detail = failed.errorMessage.ifBlank { "请查看错误详情" },
                startedAt = 0L,
                active = false,
                failed = true,
                waiting = false,
            )
        }
        else -> null
    }
}

@Composable
internal fun ExecutionFeedbackView(
    feedback: ExecutionFeedback,
    nowMillis: Long,
) {
    // failed wins over waiting for the colour; all other states use the primary colour.
    val accent = when {
        feedback.failed -> MaterialTheme.colorScheme.error
        feedback.waiting -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.primary
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize()
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = feedback.title,
                modifier = Modifier.weight(1f),
                color = accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The elapsed time comes from nowMillis, so it only advances when the caller
            // recomposes with a newer time.
            if (feedback.startedAt > 0L) {
                Text(
                    text = executionElapsedLabel(nowMillis - feedback.startedAt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        Text(
            text = feedback.detail,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
        )
        if (feedback.active) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                color = accent,
                trackColor = accent.copy(alpha = 0.10f),
            )
        } else {
            HorizontalDivider(
                thickness = 2.dp,
                color = accent.copy(alpha = 0.35f),
            )
        }
    }
}

internal fun executionElapsedLabel(milliseconds: Long): String {
    // Negative spans clamp to 0 and sub-second parts are dropped. 90 000 ms gives "1 分 30 秒", and
    // 3 725 000 ms gives "1 小时 2 分" because seconds are omitted from an hour upward.
    val totalSeconds = (milliseconds / 1_000).coerceAtLeast(0)
    return when {
        totalSeconds < 60 -> "$totalSeconds 秒"
        totalSeconds < 3_600 -> "${totalSeconds / 60} 分 ${totalSeconds % 60} 秒"
        else -> "${totalSeconds / 3_600} 小时 ${(totalSeconds % 3_600) / 60} 分"
    }
}
