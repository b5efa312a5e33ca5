/*
 * Shared helpers that turn seconds, milliseconds or ISO-8601 strings into epoch millis, format
 * byte counts in 1024-based units, list a JSON array's objects, and compare a returned state value
 * against the expected one.
 */
package com.syvitra.oa.ai

import com.syvitra.oa.ai.projects.jsonObjects
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Numbers and numeric strings are tried first, and any other string is parsed as an ISO-8601
 * instant; zero, negative or unparsable input gives 0.
 */
fun normalizeEpochMillis(value: Any?): Long {
    val number = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }
    // 小于 1e12 的数值按秒级时间戳处理
    if (number != null && number.isFinite() && number > 0) {
        // For example, 1700000000 becomes 1700000000000, while 1700000000000 passes through
        // unchanged.
        return (if (number < 1_000_000_000_000.0) number * 1_000 else number).toLong()
    }
    return (value as? String)?.trim()
        ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrDefault(0L) }
        ?: 0L
}

@JvmName("normalizeEpochMillisOf") fun Any?.normalizeEpochMillis(): Long = normalizeEpochMillis(this)

fun formatSize(bytes: Long): String {
    return when {
        bytes <= 0 -> "0 B"
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format("%.1f KB", bytes / 1024.0)
        bytes < 1024 * 1024 * 1024 -> String.format("%.1f MB", bytes / 1024.0 / 1024.0)
        else -> String.format("%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0)
    }
}

@JvmName("formatSizeOf") fun Long.formatSize(): String = formatSize(this)

fun JSONArray.objects(): List<JSONObject> = jsonObjects(this)
fun JSONArray.parseObjects(): List<JSONObject> = jsonObjects(this)

// 返回的 state 必须非空，且与发起时的 state 一致。
fun weComStateMatches(expected: String, returned: String?): Boolean =
    expected.isNotBlank() && !returned.isNullOrBlank() && returned == expected
