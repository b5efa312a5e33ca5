/*
 * Persists unconfirmed send receipts as one JSON marker file per receipt, in a directory per
 * identity, instance and session. write stores or deletes a marker depending on the receipt's
 * phase. read rebuilds receipts from the markers that parse. remove deletes a marker and can also
 * delete the attachment originals it lists. All three methods are synchronized on the store
 * instance.
 */
package com.syvitra.oa.ai

import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class PendingSendStore(private val root: File) {
    private fun directory(identity: String, instance: Int, session: String): File {
        // The directory name is the lowercase hex SHA-256 of the joined key, always 64 characters
        // long.
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "${DirectConnections.dataIdentity(identity)}|$instance|$session".toByteArray(Charsets.UTF_8)
        ).joinToString("") { "%02x".format(it) }
        return File(root, digest)
    }

    @Synchronized
    fun write(identity: String, instance: Int, session: String, receipt: SendReceipt) {
        // Only 36 hex digits or hyphens are accepted, so the id cannot carry path separators into
        // the file name.
        require(Regex("[a-fA-F0-9-]{36}").matches(receipt.id))
        val file = directory(identity, instance, session).also { it.mkdirs() }
        val store = AtomicFile(File(file, "${receipt.id}.json"))
        // Receipts in any other phase leave no marker, and an existing one is deleted.
        if (receipt.phase !in setOf("submitting", "uncertain")) {
            store.delete()
            return
        }
        // The phase is always stored as uncertain, so a receipt read back later needs
        // re-verification.
        val json = JSONObject().put("id", receipt.id).put("text", receipt.text).put("at", receipt.at)
            .put("known", JSONArray(receipt.knownUserIds.toList()))
            .put("mode", receipt.mode).put("client_request_id", receipt.clientRequestId)
            .put("phase", "uncertain").put("files", JSONArray().apply {
                // Size and image flag are added for every file because toJson omits the size
                // without a local file.
                receipt.files.forEach { put(it.toJson().put("original_size", it.originalSize)
                    .put("is_image", it.isImage)) }
            })
        // If writing fails, failWrite discards the partial output and the old contents stay.
        val output = store.startWrite()
        try {
            output.write(json.toString().toByteArray(Charsets.UTF_8))
            store.finishWrite(output)
        } catch (error: Exception) {
            store.failWrite(output)
            throw error
        }
    }

    /**
     * Markers over 48 MiB are skipped, and a marker that fails to parse is dropped without failing
     * the read; results are sorted oldest first by at.
     */
    @Synchronized
    fun read(identity: String, instance: Int, session: String) = (directory(identity, instance, session)
        .listFiles().orEmpty().filter { it.name.endsWith(".json") && it.length() <= 48L * 1024 * 1024 })
        .mapNotNull { file -> runCatching {
            val item = JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8))
            val files = item.optJSONArray("files") ?: JSONArray()
            val attachments = (0 until files.length()).map {
                files.getJSONObject(it).run {
                    PendingAttachment(getString("name"), getString("uri"), optBoolean("is_image"),
                        optLong("original_size"), optString("local_file").takeIf(String::isNotBlank),
                        optString("mime"))
                }
            }
            val known = item.optJSONArray("known") ?: JSONArray()
            // Only image attachments with a non-blank data URI fill the image list; a blank or
            // "null" client_request_id becomes null.
            SendReceipt(
                item.getString("id"), item.getString("text"),
                attachments.filter { it.isImage && it.dataUri.isNotBlank() }.map(PendingAttachment::dataUri),
                item.getLong("at"), (0 until known.length()).map(known::getString).toSet(),
                detail = "上次提交结果待确认，请重新核验", phase = "uncertain", files = attachments,
                mode = item.optString("mode", "immediate"),
                clientRequestId = item.optString("client_request_id").takeUnless { it.isBlank() || it == "null" }
            )
        }.getOrNull() }.sortedBy { it.at }

    @Synchronized
    fun remove(identity: String, instance: Int, session: String, id: String, releaseOriginals: Boolean = false) {
        if (!Regex("[a-fA-F0-9-]{36}").matches(id)) return
        val marker = File(directory(identity, instance, session), "$id.json")
        val marked = AtomicFile(marker)
        // Paths are read before the marker is deleted; an unreadable marker yields none, so
        // nothing more is removed.
        val originals = if (releaseOriginals) runCatching {
            JSONObject(String(marked.readFully(), Charsets.UTF_8)).getJSONArray("files").let { files ->
                (0 until files.length()).mapNotNull { files.getJSONObject(it).optString("local_file").takeIf(String::isNotBlank) }
            }
        }.getOrDefault(emptyList()) else emptyList()
        marked.delete()
        if (originals.isEmpty()) return
        // Markers and AtomicFile .bak and .new files count; taking 129 detects going over the
        // limit of 128.
        val files = root.walkTopDown().filter { it.isFile && (it.name.endsWith(".json") ||
            it.name.endsWith(".json.bak") || it.name.endsWith(".json.new")) }.take(129).toList()
        if (files.size > 128) return // Give up rather than scan too many snapshots.
        // If any snapshot is too large or unreadable, the method returns and keeps every original.
        val snapshots = runCatching {
            files.map { check(it.length() <= 48L * 1024 * 1024) { "snapshot too large" }; it.readText() }
        }.getOrElse { return }
        val releaseDirectory = File(root.parentFile, "pending-attachments").canonicalFile
        originals.forEach { original ->
            val file = File(original)
            // Only files directly inside the pending-attachments directory, reached without
            // relative segments or links, may be deleted.
            val isMarkerOwnedRestoreRetainedOriginal =
                file.canonicalFile.parentFile == releaseDirectory &&
                    file.canonicalPath == file.absolutePath
            // A passing path is deleted only when no snapshot still contains its JSON-quoted form.
            if (!isMarkerOwnedRestoreRetainedOriginal) return@forEach
            // Keep originals still referenced by another pending snapshot.
            if (snapshots.none { it.contains(JSONObject.quote(original)) }) file.delete()
        }
    }
}
