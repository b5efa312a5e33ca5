/*
 * Parses one command record from a JSON object into an immutable value and derives its display
 * state from it. `from` reads every field with the org.json `opt` accessors, so a missing key
 * becomes an empty string, zero or false instead of throwing. It also builds the file and image
 * lists entry by entry. The derived flags `running`, `failed` and `queued` combine the server
 * status with `engineOutcome` and `finishedSeen`. Both label properties are built on those flags,
 * so changing a flag also changes what the labels report.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

data class Command(
    val id: Int,
    val status: String,
    val summary: String,
    val promptText: String,
    val errorMessage: String,
    val finishedSeen: Boolean,
    val position: Int,
    val paused: Boolean,
    val createdAt: String = "",
    val startedAt: Long = 0L,
    val clientRequestId: String = "",
    val completedAt: Long = 0L,
    val sessionId: String = "",
    val canWithdraw: Boolean = false,
    val editableText: String = "",
    val files: List<CommandFile> = emptyList(),
    val images: List<CommandImage> = emptyList(),
    val engineMessageId: String = "",
    val engineOutcome: String = "",
    val dispatchStatus: String = ""
) {
    companion object {
        fun from(o: JSONObject): Command {
            val files = mutableListOf<CommandFile>()
            val fa = o.optJSONArray("files")
            // A missing or non-array value gives a length of 0 and so an empty list, and an entry
            // that is not a JSON object is skipped by `continue`; the images loop below follows
            // the same rules.
            for (k in 0 until (fa?.length() ?: 0)) {
                val fo = o.optJSONArray("files")?.optJSONObject(k) ?: continue
                files.add(CommandFile(fo.optString("name"), fo.optString("mime"), fo.optLong("size")))
            }
            val images = mutableListOf<CommandImage>()
            val ia = o.optJSONArray("images")
            for (k in 0 until (ia?.length() ?: 0)) {
                val io = o.optJSONArray("images")?.optJSONObject(k) ?: continue
                images.add(CommandImage(io.optString("name"), io.optString("uri")))
            }
            // The start time is the first non-blank of `dispatched_at`, `started_at` and
            // `created_at`; for example, with `dispatched_at` blank and `started_at` set,
            // `started_at` is used. Only `completed_at` is passed on as a raw value through `opt`
            // rather than as a string.
            val sentAt = o.optString("dispatched_at", "").ifBlank { o.optString("started_at", "").ifBlank { o.optString("created_at") } }
            return Command(
                id = o.optInt("id"), status = o.optString("status"), summary = o.optString("summary"),
                promptText = o.optString("prompt_text"), errorMessage = o.optString("error_message"),
                finishedSeen = o.optBoolean("finished_seen"), position = o.optInt("position"),
                paused = o.optBoolean("paused"), createdAt = o.optString("created_at"),
                startedAt = normalizeEpochMillis(sentAt),
                clientRequestId = o.optString("client_request_id"),
                completedAt = normalizeEpochMillis(o.opt("completed_at")),
                sessionId = o.optString("session_id"), canWithdraw = o.optBoolean("can_withdraw"),
                editableText = o.optString("editable_text"),
                files = files,
                images = images,
                engineMessageId = o.optString("engine_message_id", ""),
                engineOutcome = o.optString("engine_outcome", ""),
                dispatchStatus = o.optString("dispatch_status", "")
            )
        }
    }

    /**
     * A command whose server status is done but which has not been marked seen still counts as
     * running. For example, status done with `finishedSeen` false and a blank `engineOutcome`
     * gives true, while any terminal `engineOutcome` gives false.
     */
    val running: Boolean
        get() = (status == "running" || status == "done") && !finishedSeen && engineOutcome !in setOf("succeeded", "failed", "cancelled")

    val failed: Boolean
        get() = status == "failed" || engineOutcome == "failed"

    val queued: Boolean
        get() = status == "queued"

    val statusLabel: String
        get() = when {
            failed -> "AI 执行失败"
            engineOutcome == "succeeded" -> "已完成"
            engineOutcome == "cancelled" -> "已取消"
            status == "cancelled" -> "已撤回"
            queued -> "排队中"
            running -> "执行中"
            status == "done" -> "已完成"
            else -> status
        }

    val executionLabel: String
        get() = when {
            // Completion counts as verified only when `engineOutcome` is succeeded, or when status
            // is done and `finishedSeen` is set. Status done without `finishedSeen` falls through
            // to the waiting-for-final-state branch below, unless it failed or was cancelled.
            engineOutcome == "succeeded" || (status == "done" && finishedSeen) -> "执行完成（终态已核验）"
            failed -> "执行失败"
            engineOutcome == "cancelled" || status == "cancelled" -> "已取消"
            queued -> if (paused) "OA 队列已暂停" else "OA 等待派发"
            status == "done" -> "引擎已接收，等待终态"
            dispatchStatus == "pending" -> "OA 已接收，等待连接器"
            else -> "已派发，正在核验引擎状态"
        }
}
