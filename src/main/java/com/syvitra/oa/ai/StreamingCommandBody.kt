/*
 * Streams a JSON command as an OkHttp request body without holding attachment contents in memory.
 * It copies the envelope's keys other than "prompt", then the prompt text, then a "files" array in
 * which local files are Base64-encoded on the fly and other items are written as their own JSON.
 * contentLength() validates every attachment and predicts the exact byte count, and writeTo() must
 * emit exactly that many bytes, so both rely on the same headers and size checks. Sizes recorded
 * in "original_size" are re-checked against the file on disk while streaming.
 */
package com.syvitra.oa.ai

import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.InterruptedIOException
import java.nio.file.Files
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

class StreamingCommandBody(
    private val root: File,
    private val envelope: JSONObject,
    private val files: JSONArray,
) : RequestBody() {
    private fun checkedFile(item: JSONObject): File {
        val file = File(item.getString("local_file"))
        // The file must lie directly inside root, must not be a symbolic link, and its canonical
        // path must equal root plus its own name.
        if (file.canonicalFile.parentFile != root.canonicalFile ||
            Files.isSymbolicLink(file.toPath()) ||
            file.canonicalFile != File(root.canonicalFile, file.name) ||
            !file.isFile
        ) {
            throw AttachmentUploadException("附件原件路径无效，请重新选择文件")
        }
        val originalSize = item.getLong("original_size")
        // The recorded size must be positive, within the total cap, and still equal to the file's
        // current length.
        if (originalSize <= 0 || originalSize > AppViewModel.MAX_ATTACHMENT_TOTAL_BYTES || file.length() != originalSize) {
            throw AttachmentUploadException("附件原件大小已变化，请重新选择文件")
        }
        return file
    }

    // 发送阶段只验证文件边界和长度；Base64 内容事先不整体读入内存。
    fun validate() {
        var total = 0L
        for (index in 0 until files.length()) {
            val item = files.getJSONObject(index)
            // Items without a local file are counted by decodedDataSize of their "uri" instead of
            // a file length.
            total += if (item.optString("local_file").isNotBlank()) {
                checkedFile(item).length()
            } else {
                decodedDataSize(item.getString("uri"))
            }
            if (total > AppViewModel.MAX_ATTACHMENT_TOTAL_BYTES) {
                throw AttachmentUploadException("附件合计超过100MiB")
            }
        }
    }

    private fun prefix(): String {
        val prompt = envelope.getJSONObject("prompt")
        val head = JSONObject()
        val keys = envelope.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key != "prompt") head.put(key, envelope.get(key))
        }
        val headText = head.toString()
        val fileland = buildString {
            // Dropping the closing brace of the head object lets "prompt" be appended as its last
            // key.
            append(headText.dropLast(1))
            append(",\"prompt\":{\"text\":")
            append(JSONObject.quote(prompt.optString("text")))
            append(",\"files\":[")
        }
        return fileland
    }

    /**
     * Inline items are copied unchanged except for the "original_size" and "is_image" keys.
     */
    private fun inline(item: JSONObject): String = JSONObject(item.toString()).apply {
        remove("original_size")
        remove("is_image")
    }.toString()

    private fun fileHeader(item: JSONObject): String {
        val mime = item.optString("mime", "application/octet-stream")
        if (!mime.matches(Regex("[A-Za-z0-9.+/-]+"))) throw AttachmentUploadException("附件类型无效")
        // The returned header leaves the "uri" string open; writeTo closes it with a quote and
        // brace after the Base64 data.
        return "{\"name\":${JSONObject.quote(item.getString("name"))},\"mime\":${JSONObject.quote(mime)},\"uri\":\"data:$mime;base64,"
    }

    override fun contentLength(): Long {
        validate()
        // The extra 3 bytes are the closing "]}}" written at the end of writeTo.
        var total = prefix().toByteArray(Charsets.UTF_8).size.toLong() + 3L // ]}}
        for (index in 0 until files.length()) {
            // Each item after the first is preceded by one comma byte.
            if (index > 0) total += 1L
            val item = files.getJSONObject(index)
            total += if (item.optString("local_file").isNotBlank()) {
                val headerLength = fileHeader(item).toByteArray(Charsets.UTF_8).size.toLong()
                // Padded Base64 length is 4 times ceil(n/3), e.g. a 10-byte file gives 4 * 4 = 16
                // characters, plus 2 bytes for the closing quote and brace.
                val base64Length = 4L * ((checkedFile(item).length() + 2L) / 3L)
                headerLength + base64Length + 2L
            } else inline(item).toByteArray(Charsets.UTF_8).size.toLong()
        }
        return total
    }

    override fun contentType() = "application/json; charset=utf-8".toMediaType()

    override fun writeTo(sink: BufferedSink) {
        sink.writeUtf8(prefix())
        var total = 0L
        for (index in 0 until files.length()) {
            if (index > 0) sink.writeUtf8(",")
            val item = files.getJSONObject(index)
            if (item.optString("local_file").isBlank()) {
                total += decodedDataSize(item.getString("uri"))
                if (total > AppViewModel.MAX_ATTACHMENT_TOTAL_BYTES) throw AttachmentUploadException("附件合计超过100MiB")
                sink.writeUtf8(inline(item)); continue
            }
            val file = checkedFile(item)
            val expectedSize = item.getLong("original_size")
            total += expectedSize
            if (total > AppViewModel.MAX_ATTACHMENT_TOTAL_BYTES) throw AttachmentUploadException("附件合计超过100MiB")
            sink.writeUtf8(fileHeader(item))
            FileInputStream(file).use { input ->
                val buffer = ByteArray(48 * 1024)
                var readTotal = 0L
                while (true) {
                    if (Thread.currentThread().isInterrupted) throw InterruptedIOException("附件上传已取消")
                    var filled = 0
                    // The buffer is filled completely before encoding, so only the final chunk can
                    // be short and carry padding.
                    while (filled < buffer.size) {
                        val read = input.read(buffer, filled, buffer.size - filled)
                        if (read < 0) break
                        filled += read
                    }
                    if (filled == 0) break
                    readTotal += filled.toLong()
                    // Reading more or fewer bytes than recorded fails, because the output would no
                    // longer match contentLength().
                    if (readTotal > expectedSize) throw AttachmentUploadException("附件原件已变化")
                    sink.write(Base64.encode(buffer, 0, filled, Base64.NO_WRAP))
                }
                if (readTotal != expectedSize) throw AttachmentUploadException("附件原件已变化")
            }
            sink.writeUtf8("\"}")
        }
        sink.writeUtf8("]}}")
    }

    /**
     * The body streams from files and is marked one-shot so OkHttp does not write it a second
     * time.
     */
    override fun isOneShot() = true
}
