/*
 * Keeps one JSON snapshot of a session's history rows and cursor per identity, instanceId and
 * sessionId, as a file under root named from SHA-256 hashes. write builds the payload, checks it
 * against the estimate in cacheAllocationAllowed and then against its real byte size, writes it to
 * a temp file, moves that over the target, stamps the file time and runs eviction. read throws out
 * entries that are oversized, carry other keys, are expired or can't be parsed, deleting the file
 * in each case. It also returns null for an unexpected revision, but keeps that file. Every public
 * method is synchronized on the instance.
 */
package com.syvitra.oa.ai

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地会话历史缓存，最新快照覆盖旧快照。
 * 每条快照带有 revision，读取时可校验读到的是否为期望的那一份缓存。
 */
class LocalHistoryCache(private val root: File) {
    data class CachedHistory(val rows: JSONArray, val cursor: String, val savedAt: Long, val revision: Long = 0)

    @Synchronized
    fun read(
        identity: String,
        instanceId: Int,
        sessionId: String,
        now: Long = System.currentTimeMillis(),
        expectedRevision: Long? = null
    ): CachedHistory? {
        val file = fileFor(identity, instanceId, sessionId)
        if (!file.exists()) return null
        if (file.length() > MAX_ENTRY_BYTES) { file.delete(); return null }
        return try {
            val obj = JSONObject(file.readBytes().toString(Charsets.UTF_8))
            // The file name is only a hash, so the stored keys are compared again; a file holding
            // another scope's data is deleted.
            if (obj.getString("identity") != identity || obj.getInt("instanceId") != instanceId || obj.getString("sessionId") != sessionId) {
                file.delete()
                null
            } else {
                val rows = obj.getJSONArray("rows")
                val cursor = PaginationCursor.read(obj.opt("cursor"))
                val savedAt = obj.getLong("savedAt")
                // A savedAt in the future or more than 30 days before now both count as expired,
                // and the file is deleted.
                if (savedAt > now || now - savedAt > TTL_MS) return null.also { file.delete() }
                val revision = obj.optLong("revision", 0)
                // A non-null expectedRevision of 0 or less never matches. A revision mismatch
                // returns null but leaves the file in place, unlike the other rejections.
                if (expectedRevision != null && (expectedRevision <= 0 || revision != expectedRevision)) null
                else CachedHistory(rows, cursor, savedAt, revision)
            }
        } catch (_: Exception) { file.delete(); null }
    }

    @Synchronized
    fun write(identity: String, instanceId: Int, sessionId: String, rows: JSONArray, cursor: String, now: Long = System.currentTimeMillis(), revision: Long = 0): Boolean {
        val payload = JSONObject().apply {
            put("identity", identity)
            put("instanceId", instanceId)
            put("sessionId", sessionId)
            put("rows", rows)
            put("cursor", PaginationCursor.read(cursor))
            put("savedAt", now)
            put("revision", revision)
        }
        // When the estimate rejects the payload, the existing entry is also removed, so read
        // cannot return the older snapshot.
        if (!cacheAllocationAllowed(payload)) { fileFor(identity, instanceId, sessionId).delete(); return false }
        val bytes = payload.toString().toByteArray(Charsets.UTF_8)
        // The estimate counts string characters, not UTF-8 bytes, so the encoded size is checked
        // as well.
        if (bytes.size > MAX_ENTRY_BYTES) { fileFor(identity, instanceId, sessionId).delete(); return false }
        val target = fileFor(identity, instanceId, sessionId)
        var temporary: File? = null
        try {
            root.mkdirs()
            cleanupTempFiles()
            // The temp prefix lets cleanupTempFiles remove leftovers and keeps eviction from
            // counting them.
            temporary = File(root, TEMP_PREFIX + System.nanoTime())
            temporary.writeBytes(bytes)
            // The atomic move is tried first; if it throws, a plain replacing move is tried. After
            // a successful move, the delete in finally finds nothing to remove.
            try { Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
            catch (_: Exception) { Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        } catch (_: Exception) { return false }
        finally { temporary?.delete() }
        // The file time is set to the caller's now, because eviction judges age and order by
        // lastModified.
        target.setLastModified(now); evictOldSessions(identity, now)
        return true
    }

    @Synchronized
    fun remove(identity: String, instanceId: Int, sessionId: String) {
        fileFor(identity, instanceId, sessionId).delete()
    }

    private fun fileFor(identity: String, instanceId: Int, sessionId: String): File {
        val scope = listOf(identity, instanceId.toString(), sessionId).joinToString(SCOPE_SEPARATOR)
        val hash = MessageDigest.getInstance("SHA-256").digest(scope.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // The 16-hex-character identity prefix groups each identity's files so eviction can select
        // them by name.
        return File(root, identityPrefix(identity) + hash)
    }
    private fun identityPrefix(identity: String): String =
        MessageDigest.getInstance("SHA-256").digest(identity.toByteArray(Charsets.UTF_8))
            .take(8).joinToString("") { "%02x".format(it) } + "-"
    private fun cleanupTempFiles() { root.listFiles()?.forEach { if (it.isFile && it.name.startsWith(TEMP_PREFIX)) it.delete() } }
    private fun evictOldSessions(identity: String, now: Long) {
        val child = root.listFiles() ?: return; val valid = mutableListOf<Pair<File, Long>>(); val prefix = identityPrefix(identity)
        // Any oversized non-temp file is deleted, whatever its identity; only this identity's
        // files are checked for age.
        child.forEach { file -> if (!file.isFile || file.name.startsWith(TEMP_PREFIX)) return@forEach; if (file.length() > MAX_ENTRY_BYTES) { file.delete(); return@forEach }
            if (file.name.startsWith(prefix)) { val t = file.lastModified(); if (t > now || now - t > TTL_MS) file.delete() else valid.add(file to t) } }
        // Only the 30 newest files are kept. For example, 33 valid files give an excess of 3, and
        // the 3 oldest are deleted.
        valid.sortBy { it.second }; val excess = (valid.size - MAX_SESSIONS_PER_IDENTITY).coerceAtLeast(0)
        valid.take(excess).forEach { it.first.delete() }
        // 总量超出上限时，从最旧的文件开始删除
        val remainingFiles = root.listFiles().orEmpty().filter { it.isFile && !it.name.startsWith(TEMP_PREFIX) }.sortedBy { it.lastModified() }
        // The 64 MiB total covers files from all identities and is trimmed from the oldest file
        // up; the total only drops when a delete succeeds.
        var total = remainingFiles.sumOf { it.length() }
        for (file in remainingFiles) {
            if (total <= MAX_TOTAL_BYTES) break
            val length = file.length(); if (file.delete()) total -= length
        }
    }

    companion object {
        private const val MAX_SESSIONS_PER_IDENTITY = 30
        private const val MAX_ENTRY_BYTES = 2 * 1024 * 1024
        private const val MAX_TOTAL_BYTES = 64L * 1024 * 1024
        private const val TTL_MS = 30L * 24 * 60 * 60 * 1000
        private const val SCOPE_SEPARATOR = "\n"
        private const val TEMP_PREFIX = ".tmp-"
        /** 缓存写入前估算 JSON 大小，超出单条上限或嵌套过深时拒绝写入。 */
        internal fun cacheAllocationAllowed(value: Any?): Boolean {
            // The budget starts at the 2 MiB entry limit and is drawn down as the tree is walked.
            var remaining = MAX_ENTRY_BYTES; fun visit(item: Any?, depth: Int): Boolean {
                // The root is depth 0, so nesting beyond 64 levels is refused.
                if (depth > 64) return false
                // A string costs its length plus 2 for the quotes ("abc" costs 5), a number costs
                // 32, and anything else costs 4. An object key costs its length plus 3.
                remaining -= when (item) { is String -> item.length + 2; is Number -> 32; else -> 4 }
                if (remaining < 0) return false
                when (item) {
                    is JSONObject -> for (key in item.keys()) { remaining -= key.length + 3; if (remaining < 0 || !visit(item.opt(key), depth + 1)) return false }
                    is JSONArray -> for (index in 0 until item.length()) if (!visit(item.opt(index), depth + 1)) return false }
                return remaining >= 0
            }
            return visit(value, 0)
        }
    }
}
