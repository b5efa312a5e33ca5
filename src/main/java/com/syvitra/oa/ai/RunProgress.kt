/*
 * Turns the latest tool-call message of a session into progress rows and shows them in a
 * collapsible panel alongside token and context usage. RunProgressView picks the newest message
 * with a tool message id from the current turn. Only while the panel is expanded, it fetches that
 * message on the IO dispatcher through fetchToolOutput, parses it with toolProgress and stores the
 * rows in Compose state. Fetched rows and errors are kept only if the settings snapshot taken
 * before the request is still current. humanQuietLabel formats elapsed seconds for the header, and
 * isTransientNotice tests notice text against a fixed list of prefixes.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Reads one engine message, the input of [toolProgress], through the engine tunnel. */
internal fun fetchToolOutput(api: Api, snapshot: Settings.AuthSnapshot, instanceId: Int, sessionId: String, messageId: String): JSONObject =
    api.engineAs(snapshot, instanceId, "GET", "/api/session/${URLEncoder.encode(sessionId, "UTF-8")}/message/${URLEncoder.encode(messageId, "UTF-8")}") as? JSONObject
        ?: error("工具进展响应无效")

/**
 * Builds one ToolProgress for each object in "content" whose type is "tool", in array order.
 * Non-object entries and other part types are skipped.
 */
fun toolProgress(message: JSONObject): List<ToolProgress> {
    // A message without a content array yields an empty list rather than an error.
    val parts = message.optJSONArray("content") ?: return emptyList()
    return buildList {
        for (index in 0 until parts.length()) {
            val part = parts.optJSONObject(index) ?: continue
            if (part.optString("type") != "tool") continue
            // A part without a state object is read as an empty one, so it shows the default
            // waiting status and an empty output.
            val state = part.optJSONObject("state") ?: JSONObject()
            val metadata = state.optJSONObject("metadata")
            val calls = metadata?.optJSONArray("toolCalls")
            val action = buildList {
                for (callIndex in 0 until (calls?.length() ?: 0)) {
                    val call = calls?.optJSONObject(callIndex) ?: continue
                    val input = call.optJSONObject("input")
                    val method = input?.optString("method").orEmpty()
                    // optInt gives 0 when server_id is absent or not a number, and takeIf drops
                    // it; for example, server_id 3 becomes "服务器 #3".
                    val server = input?.optInt("server_id")?.takeIf { it > 0 }?.let { "服务器 #$it" }.orEmpty()
                    val toolName = call.optString("tool")
                    // Blank pieces are filtered out before joining; for example, tool "ssh", an
                    // empty method and server 3 give "ssh · 服务器 #3".
                    add(listOf(toolName, method, server).filter { it.isNotBlank() }.joinToString(" · "))
                }
            }.joinToString("；")
            // Any status other than the three known ones, including a missing one, is shown as
            // waiting.
            val status = when (state.optString("status")) {
                "completed" -> "调用已返回"
                "running" -> "执行中"
                "error" -> "调用失败"
                else -> "等待中"
            }
            val content = state.optJSONArray("content")
            // Output prefers the joined text items, then the error field, then the output field.
            // It is a var because a job result can replace it below.
            var output = buildList {
                for (contentIndex in 0 until (content?.length() ?: 0)) {
                    val item = content?.optJSONObject(contentIndex)
                    if (item != null && item.optString("type") == "text") add(item.optString("text"))
                }
            }.joinToString("\n").ifBlank { state.optString("error").ifBlank { state.optString("output") } }
            // Output that is not a JSON object gives null here instead of throwing.
            val run = runCatching { JSONObject(output) }.getOrNull()
            // Background job results carry their own status and replace the raw output
            val runSummary = if (run != null && run.has("job_id")) {
                // For example, {"job_id":"a1","status":"done","exit_code":0,"output":"ok"} gives "
                // · 作业 a1 · done · 退出码 0" and replaces output with "ok".
                buildString {
                    append(" · 作业 ")
                    append(run.optString("job_id"))
                    append(" · ")
                    append(run.optString("status"))
                    if (run.has("exit_code")) {
                        append(" · 退出码 ")
                        append(run.optInt("exit_code"))
                    }
                    if (run.has("output")) output = run.optString("output")
                }
            } else null
            val detail = status + runSummary.orEmpty()
            // Only the last 6000 characters of output are kept, so long results show their tail in
            // the dialog.
            add(ToolProgress(action.ifBlank { part.optString("name", "工具") }, detail, output.takeLast(6000)))
        }
    }
}

/**
 * Shows a tappable header with run status and token usage. When expanded, it also shows the latest
 * tool step, timing hints, a usage breakdown and a dialog with the full tool result.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RunProgressView(state: AppState, active: Boolean, nowMillis: Long, compact: Boolean = false) {
    val context = LocalContext.current
    // Settings and Api are created once per composition and are not rebuilt when inputs change.
    val settings = remember { Settings(context) }
    val api = remember { Api(settings) }
    val latestUser = state.messages.lastOrNull { it.role == "user" }
    // The last user message's time marks the start of the current turn, or 0 when there is none.
    val cutoff = latestUser?.createdAt ?: 0L
    // Tool activity with an event time before the cutoff belongs to an earlier turn and is
    // ignored.
    val latest = state.messages.lastOrNull { it.latestToolMessageId.isNotBlank() && it.latestEventAt >= cutoff }
    val latestConfig = settings.snapshot()
    // Joins site, key and epoch so that state keyed on it resets when the account configuration
    // changes.
    val epochKey = "${latestConfig.site}:${latestConfig.key}:${latestConfig.epoch}"
    // The expansion flag is also keyed on cutoff, so a new user message collapses the panel again.
    val selectionKey = remember(epochKey, state.instance?.id, state.session?.id, cutoff) {
        mutableStateOf(false)
    }
    val expanded = selectionKey.value
    var selectedToolSteps by remember(epochKey, state.instance?.id, state.session?.id) {
        mutableStateOf<List<ToolProgress>>(emptyList())
    }
    var selectedToolError by remember(state.instance?.id, state.session?.id) {
        mutableStateOf("")
    }
    // Bumping this counter is the only way to rerun the effect when all its other keys are
    // unchanged.
    var selectedToolRefresh by remember { mutableStateOf(0) }
    var selectedProgressOutput by remember(state.instance?.id, state.session?.id) {
        mutableStateOf<ToolProgress?>(null)
    }
    // Any key change cancels the running fetch and starts over. Steps and error are cleared first
    // so stale rows never remain, and nothing is fetched while collapsed.
    LaunchedEffect(state.instance?.id, state.session?.id, latest?.latestToolMessageId, latest?.activeTools, selectedToolRefresh, epochKey, cutoff, expanded) {
        selectedToolSteps = emptyList()
        selectedToolError = ""
        if (!expanded) return@LaunchedEffect
        val instance = state.instance ?: return@LaunchedEffect
        val sessionId = state.session?.id ?: return@LaunchedEffect
        val messageId = latest?.latestToolMessageId ?: return@LaunchedEffect
        // Snapshot taken before the request; the isCurrent checks below discard results if
        // settings changed while it ran.
        val token = settings.snapshot()
        try {
            val data = withContext(Dispatchers.IO) {
                fetchToolOutput(api, token, instance.id, sessionId, messageId)
            }
            if (settings.isCurrent(token)) selectedToolSteps = toolProgress(data)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (settings.isCurrent(token)) selectedToolError = error.message ?: "读取进展失败"
        }
    }
    // For example, a cutoff of 10000 and a latest event at 7000 give 10000, so idle time counts
    // from the user's last message.
    val lastAt = maxOf(cutoff, state.messages.maxOfOrNull { it.latestEventAt } ?: 0L)
    // Clamped at zero for when nowMillis is behind lastAt; 12500 − 10000 gives 2 seconds.
    val seconds = ((nowMillis - lastAt) / 1000).coerceAtLeast(0)
    val usage = remember(state.messages) { TokenSummary.summarize(state.messages) }
    val latestContext = remember(state.messages) { TokenSummary.latestContextTokens(state.messages) }
    val tokenSummary = TokenSummary.compactLabel(usage)
    val currentModel = state.session?.model
    val modelInfo = state.models.firstOrNull { item ->
        item.optString("providerID") == currentModel?.provider && item.optString("id") == currentModel?.id
    }
    val contextLimit = TokenSummary.contextLimit(modelInfo)
    val contextLabel = TokenSummary.contextPercent(latestContext, contextLimit)
    // A missing percentage counts as 0, so an unknown limit never triggers the warning colour.
    val contextNearLimit = (contextLabel ?: 0) >= 80
    // Progress from the external channel is used only for this session, while active, and while
    // fresh(nowMillis) holds.
    val externalProgress = state.instance?.gptProgress
        ?.firstOrNull { item -> item.sessionId == state.session?.id }
        ?.takeIf { item -> active && item.fresh(nowMillis) }
    // External progress takes precedence, then the generic running label, then the history label
    // when idle.
    val progressText = if (externalProgress != null) {
        "${externalProgress.provider}：${externalProgress.label}" +
            if (externalProgress.answerStarted) " · 已生成 ${externalProgress.answerCharacters} 字" else ""
    } else if (active) {
        "执行中 · ${humanQuietLabel(seconds)}"
    } else {
        "最近执行记录"
    }
    // Renders nothing when idle with no tool message, no read error and no token summary.
    if (!active && latest == null && selectedToolError.isBlank() && tokenSummary.isBlank()) return
    val status = progressText
    val steps = selectedToolSteps
    val error = selectedToolError
    Column(Modifier.fillMaxWidth()) {
        // The whole header row toggles expansion, which in turn starts or stops the fetch effect.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = if (compact) 32.dp else 48.dp)
                .padding(vertical = if (compact) 0.dp else 4.dp)
                .clickable(role = Role.Button) { selectionKey.value = !selectionKey.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                if (active) Text(status)
                else Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (tokenSummary.isNotBlank()) {
                    // The token summary switches to the error colour once context use reaches 80
                    // percent.
                    Text(
                        tokenSummary,
                        color = if (contextNearLimit) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Text(
                if (expanded) "收起" else "展开",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 1,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
        if (expanded) {
            // The expanded body is capped at 260dp and scrolls beyond that.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 260.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Increments the refresh counter to re-fetch the same tool message.
                Text(
                    "刷新进展",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .clickable(role = Role.Button) { selectedToolRefresh++ }
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                )
                val latestAt = lastAt
                if (latestAt > 0L) {
                    // Formatted in the device's default locale and time zone.
                    val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(latestAt))
                    Text(
                        "最近实际进展 $time" + if (active) " · ${humanQuietLabel(seconds)}" else "",
                        fontSize = 15.sp,
                    )
                }
                if (externalProgress != null) {
                    // Elapsed time is shown in whole seconds, truncated by integer division.
                    Text(
                        "${externalProgress.provider} 网页通道：${externalProgress.label}" +
                            (if (externalProgress.answerStarted) {
                                " · 上游已生成 ${externalProgress.answerCharacters} 字，正文按验证进度交付"
                            } else "") +
                            "（${externalProgress.elapsedMs / 1000} 秒）",
                        fontSize = 15.sp,
                    )
                }
                if (error.isNotBlank()) {
                    Text("进展读取失败：$error", color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
                }
                // Only the last parsed step is shown, even though toolProgress returns every tool
                // part.
                steps.takeLast(1).forEach { progress ->
                    Text("${progress.label} · ${progress.detail}", fontSize = 15.sp, maxLines = 2)
                    // The result link appears only when there is output. Tapping it stores the
                    // step, which opens the dialog below.
                    if (progress.output.isNotBlank()) {
                        Text(
                            "查看工具结果",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 15.sp,
                            modifier = Modifier
                                .clickable(role = Role.Button) { selectedProgressOutput = progress }
                                .padding(horizontal = 4.dp, vertical = 6.dp),
                        )
                    }
                }
                if (active) {
                    // After 120 quiet seconds the hint changes to a warning against resending the
                    // task.
                    Text(
                        if (seconds >= 120) "超过2分钟未收到新进展，可能仍在等待模型；请勿重复发送任务。"
                        else "工具返回不等于整个任务完成，正在等待下一次更新。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                    )
                }
                // The whole usage breakdown is hidden when no tokens have been counted.
                if (usage.total > 0) {
                    Text(
                        "输入 ${TokenSummary.format(usage.input)} · 输出 ${TokenSummary.format(usage.output)}" +
                            " · 推理 ${TokenSummary.format(usage.reasoning)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                    )
                    Text(
                        "缓存读 ${TokenSummary.format(usage.cacheRead)}" +
                            " · 缓存写 ${TokenSummary.format(usage.cacheWrite)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                    )
                    if (contextLimit != null) {
                        Text(
                            "上下文上限 ${TokenSummary.format(contextLimit)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 15.sp,
                        )
                    }
                    if (latestContext != null) {
                        // The limit and percentage suffix appear only when the model's context
                        // limit is known.
                        val percent = if (contextLimit == null) "" else " / ${TokenSummary.format(contextLimit)}（${contextLabel}%）"
                        Text(
                            "最近占用 ${TokenSummary.format(latestContext)}$percent",
                            color = if (contextNearLimit) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 15.sp,
                        )
                    }
                    if (contextNearLimit) {
                        Text(
                            "上下文接近上限，建议新建会话或让 AI 先总结。",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 15.sp,
                        )
                    }
                }
            }
        }
    }
    val progressOutput = selectedProgressOutput
    if (progressOutput != null) {
        // Both dismissal and the close button clear the selected step. The result text is
        // selectable and scrolls past 480dp.
        AlertDialog(
            onDismissRequest = { selectedProgressOutput = null },
            confirmButton = { TextButton({ selectedProgressOutput = null }) { Text("关闭") } },
            title = { Text(progressOutput.label) },
            text = {
                SelectionContainer {
                    Text(
                        progressOutput.output,
                        modifier = Modifier
                            .heightIn(max = 480.dp)
                            .verticalScroll(rememberScrollState()),
                    )
                }
            },
        )
    }
}

/**
 * Uses integer division on fixed thresholds: 4 gives the just-updated label, 59 gives 59 seconds,
 * 125 gives 2 minutes, 7200 gives 2 hours and 90000 gives 1 day.
 */
fun humanQuietLabel(seconds: Long): String = when {
    seconds < 5 -> "刚刚更新"
    seconds < 60 -> "${seconds}秒前更新"
    seconds < 3600 -> "${seconds / 60}分钟前更新"
    seconds < 86400 -> "${seconds / 3600}小时前更新"
    else -> "${seconds / 86400}天前更新"
}

/**
 * Leading and trailing whitespace is trimmed first, and blank text is never a transient notice.
 */
fun isTransientNotice(text: String): Boolean {
    val value = text.trim()
    if (value.isEmpty()) return false
    // Matching is a case-sensitive prefix test, so any text starting with one of these phrases
    // counts.
    return listOf(
        "已发送", "已加入队列", "已复制", "已切换至", "已重命名", "已确认",
        "已请求停止", "正在请求停止", "队列顺序已更新", "已移动到分组",
        "已移出分组", "会话目录已更新", "附件读取完成", "会话已重命名",
        "已归档", "已恢复",
    ).any { value.startsWith(it) }
}
