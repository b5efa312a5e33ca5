package com.syvitra.oa.ai

import android.content.Context

/**
 * Per-scope completion read watermarks persisted in SharedPreferences,
 * keyed as "scope:sessionId".
 */
class CompletionReadStore(context: Context, private val scope: String) {
    private val prefs = context.getSharedPreferences("completion_read", Context.MODE_PRIVATE)
    private fun key(sessionId: String) = "$scope:$sessionId"

    fun watermark(sessionId: String) = prefs.getLong(key(sessionId), 0)

    /** All watermarks of this scope, keyed by session id. */
    fun snapshot(): Map<String, Long> = prefs.all
        .filterKeys { it.startsWith("$scope:") }
        .mapNotNull { (k, v) -> (v as? Long)?.let { k.removePrefix("$scope:") to it } }
        .toMap()

    fun advance(sessionId: String, commandId: Long): Long {
        if (commandId <= 0) return watermark(sessionId)
        val old = watermark(sessionId)
        if (commandId <= old) return old
        prefs.edit().putLong(key(sessionId), commandId).apply()
        return commandId
    }

    /** True when the completion is newer than the stored watermark. */
    fun isUnread(sessionId: String, completedId: Long) = completedId > 0 && completedId > watermark(sessionId)

    /** Seeds a watermark for a session that has none yet; existing watermarks are left untouched. */
    fun observeCompletion(sessionId: String, completedId: Long) {
        if (completedId <= 0 || prefs.contains(key(sessionId))) return
        prefs.edit().putLong(key(sessionId), completedId).apply()
    }
}
