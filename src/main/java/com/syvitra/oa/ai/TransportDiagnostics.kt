/*
 * Turns JSON diagnostics into Kotlin values: a sample array becomes TransportSample records, and
 * an MCP status object becomes NativeMcpStatus. Both parsers skip array entries that are not
 * objects and use org.json defaults for absent fields.
 */
package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject

object TransportDiagnostics {
    fun parseSamples(raw: JSONArray?): List<TransportSample> {
        // A null array yields an empty list, so callers need no null check.
        if (raw == null) return emptyList()
        val out = ArrayList<TransportSample>()
        for (i in 0 until raw.length()) {
            val o = raw.optJSONObject(i) ?: continue
            // queue_ms and connect_ms stay null when the key is absent, while the other numeric
            // fields read as 0.
            out.add(
                TransportSample(
                    operation = o.optString("operation"),
                    durationMs = o.optLong("duration_ms"),
                    queueMs = if (o.has("queue_ms")) o.optLong("queue_ms") else null,
                    connectMs = if (o.has("connect_ms")) o.optLong("connect_ms") else null,
                    connectionReused = o.optBoolean("connection_reused"),
                    errorCode = o.optString("error_code"),
                    status = o.optString("status"),
                    at = o.optString("at"),
                    responseBytes = o.optLong("response_bytes"),
                    requestBytes = o.optLong("request_bytes"),
                    traceId = o.optString("trace_id")
                )
            )
        }
        return out
    }

    fun parseMcp(raw: JSONObject): NativeMcpStatus {
        // Each object item becomes a name-to-status pair, and a missing items array gives an empty
        // list.
        val items = raw.optJSONArray("items")
        return NativeMcpStatus(
            raw.optString("directory"),
            raw.optString("observed_at"),
            raw.optString("scope"),
            items?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { o -> o.optString("name") to o.optString("status") }
                }
            }.orEmpty(),
            raw.optBoolean("truncated")
        )
    }
}
