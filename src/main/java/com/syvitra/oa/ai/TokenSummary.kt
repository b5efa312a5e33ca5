/*
 * Sums per-message token counters into a TokenUsage, either from ChatMessage objects or, in
 * summarizeOpenCodeTokens, from a raw JSON array, and turns counts into short labels. For the
 * context gauge, a used count such as latestContextTokens returns and a limit from contextLimit go
 * into contextPercent, and null from either side yields null.
 */
package com.syvitra.oa.ai

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

object TokenSummary {

    fun summarize(messages: List<ChatMessage>): TokenUsage {
        var input = 0L
        var output = 0L
        var reasoning = 0L
        var cacheRead = 0L
        var cacheWrite = 0L
        // Messages with null tokens are skipped, and all five counters, reasoning included, are
        // added up.
        messages.forEach { msg ->
            val tokens = msg.tokens ?: return@forEach
            input += tokens.input
            output += tokens.output
            reasoning += tokens.reasoning
            cacheRead += tokens.cacheRead
            cacheWrite += tokens.cacheWrite
        }
        return TokenUsage(input, output, reasoning, cacheRead, cacheWrite)
    }

    /** 最近一条 assistant 的 token 合计（近似当前上下文占用） */
    fun latestContextTokens(messages: List<ChatMessage>): Long? {
        // Walks backwards so the newest assistant message with tokens wins; its sum leaves out
        // reasoning, unlike TokenUsage.total.
        for (i in messages.indices.reversed()) {
            val msg = messages[i]
            if (msg.role != "assistant") continue
            val t = msg.tokens ?: continue
            return t.input + t.output + t.cacheRead + t.cacheWrite
        }
        return null
    }

    fun format(value: Long): String {
        fun compact(v: Double, suffix: String): String {
            val d = BigDecimal(v).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros()
            return "${d.toPlainString()}$suffix"
        }
        return when {
            // Thresholds are checked largest first, so 123_456 takes the 万 branch: 12.3456 rounds
            // HALF_UP to 12.3, giving "12.3万". Likewise 150_000 becomes 15.0, which is stripped to
            // "15万".
            value >= 100_000_000L -> compact(value / 100_000_000.0, "亿")
            value >= 10_000L -> compact(value / 10_000.0, "万")
            value >= 1_000L -> compact(value / 1_000.0, "千")
            else -> value.toString()
        }
    }

    fun compactLabel(usage: TokenUsage): String {
        if (usage.total <= 0) return ""
        return "Token ${format(usage.total)}"
    }

    fun contextLimit(model: JSONObject?): Long? {
        if (model == null) return null
        // This one model id is treated as having no known limit.
        if (model.optString("id") == "gpt-syvitra/web-chat") return null
        val limit = model.optJSONObject("limit") ?: return null
        val ctx = limit.optLong("context", 0L)
        return if (ctx > 0) ctx else null
    }

    fun contextPercent(used: Long?, limit: Long?): Int? {
        if (used == null || limit == null || limit <= 0) return null
        // Example: a used count of 50_000 against a limit of 200_000 gives 25; a count above the
        // limit gives more than 100.
        return Math.round(used * 100.0 / limit).toInt()
    }
}

fun summarizeOpenCodeTokens(raw: JSONArray?): TokenUsage {
    if (raw == null) return TokenUsage()
    var input = 0L
    var output = 0L
    var reasoning = 0L
    var cacheRead = 0L
    var cacheWrite = 0L
    for (i in 0 until raw.length()) {
        val message = raw.optJSONObject(i) ?: continue
        var o: JSONObject = message
        val nested = message.optJSONObject("info")
        // Tokens are read from the nested info object when it has them, and otherwise from the
        // message itself. Entries without tokens are skipped, and missing counters add 0.
        if (nested?.has("tokens") == true) o = nested
        val t = o.optJSONObject("tokens") ?: continue
        input += t.optLong("input")
        output += t.optLong("output")
        reasoning += t.optLong("reasoning")
        val cache = t.optJSONObject("cache")
        cacheRead += cache?.optLong("read") ?: 0L
        cacheWrite += cache?.optLong("write") ?: 0L
    }
    return TokenUsage(input, output, reasoning, cacheRead, cacheWrite)
}
