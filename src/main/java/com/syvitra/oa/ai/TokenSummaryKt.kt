@file:JvmName("TokenSummaryKt")

package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject

/**
 * Null input gives zeros; missing entries or fields add 0.
 */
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
        // Tokens may sit at top level or under info; info wins when it has them.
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
