/*
 * Keeps one reading position per scope in an access-ordered memory map capped at limit entries,
 * optionally mirrored as JSON strings in SharedPreferences. get reads memory first, then falls
 * back to disk and caches what it decodes. put skips unchanged values, updates memory, then writes
 * disk and evicts the oldest-saved string entries so disk also stays near limit. Disk keys leave
 * out epoch, so a position saved under one epoch is found again under another.
 */
package com.syvitra.oa.ai

import android.content.SharedPreferences
import org.json.JSONObject
import java.security.MessageDigest

/**
 * 会话阅读位置的保管地——内存缓（[limit] 格）之外再压一层磁盘。
 */
internal class ConversationPositionStore(
    private val limit: Int = 64,
    /** 落盘用的偏好文件；null 时只留内存。 */
    private val prefs: SharedPreferences? = null,
) {
    /**
     * The true flag orders entries by access, so get and put move an entry to the end; with limit
     * 64, inserting a 65th scope drops the least recently used one.
     */
    private val positions = object : LinkedHashMap<ConversationPositionScope, ConversationPosition>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<ConversationPositionScope, ConversationPosition>?): Boolean = size > limit
    }

    /** SharedPreferences 的键——把作用域（不含 epoch）哈希，既短又不把 site / identity 明文落盘。 */
    private fun storageKey(scope: ConversationPositionScope): String {
        val raw = listOf(scope.site, scope.identity, scope.instance.toString(), scope.session)
            .joinToString("\u0000")
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // Masking with 0xFF turns negative bytes into 0..255, so each byte gives exactly two hex
        // digits, 64 characters in all.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    fun get(scope: ConversationPositionScope): ConversationPosition? {
        positions[scope]?.let { return it }
        // 内存缓没有——去磁盘找一次，找到就回填内存缓
        val json = prefs?.getString(storageKey(scope), null) ?: return null
        // Unparseable stored JSON is treated as no position rather than an error.
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val fromDisk = ConversationPosition(
            messageId = o.optString("message").takeIf(String::isNotBlank),
            offset = o.optInt("offset").coerceAtLeast(0),
            atLatest = o.optBoolean("latest", true),
            readingQuestion = o.optBoolean("question", false),
            seenTailKey = o.optString("tail").takeIf(String::isNotBlank),
        )
        positions[scope] = fromDisk
        return fromDisk
    }

    fun put(scope: ConversationPositionScope, position: ConversationPosition) {
        if (positions[scope] == position) return
        positions[scope] = position
        val p = prefs ?: return
        val key = storageKey(scope)
        val entry = JSONObject()
            .put("message", position.messageId.orEmpty())
            .put("offset", position.offset.coerceAtLeast(0))
            .put("latest", position.atLatest)
            .put("question", position.readingQuestion)
            .put("tail", position.seenTailKey.orEmpty())
            .put("savedAt", System.currentTimeMillis())
        // 磁盘格数也封顶 [limit]——偏好文件里其余字符串条目按 savedAt 由旧到新淘汰
        val others = p.all
            .filter { it.key != key && it.value is String }
            .mapValues { (runCatching { JSONObject(it.value as String).optLong("savedAt") }.getOrElse { 0L }) }
            .entries.sortedBy { it.value }
        val editor = p.edit().putString(key, entry.toString())
        // With limit 64 and 64 other entries, 64 + 1 - 64 = 1 oldest entry is removed.
        val evict = (others.size + 1 - limit).coerceAtLeast(0)
        for (e in others.take(evict)) editor.remove(e.key)
        editor.apply()
    }
}
