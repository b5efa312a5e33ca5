@file:JvmName("SessionLifecycleKt")

package com.syvitra.oa.ai

import org.json.JSONObject

/**
 * Accepts numbers or numeric strings. Missing, null or unparseable values give 0, and fractions
 * truncate.
 */
fun JSONObject.optLongObject(key: String): Long {
    val value = opt(key)
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0
        else -> 0
    }
}
