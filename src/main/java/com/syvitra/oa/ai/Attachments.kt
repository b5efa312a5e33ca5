/*
 * Copies a content Uri into a temporary file under the upload root, rejecting empty files, files
 * over the size limit and interrupted reads. It passes the first bytes and the declared type to
 * attachmentMime to pick a MIME type. Files up to 2 MiB become base64 data URIs and their temp
 * file is deleted. Larger files stay on disk and are referenced by path. readBounded and
 * decodedDataSize are separate size-limited helpers.
 */
package com.syvitra.oa.ai

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.Locale

internal object Attachments {
    /**
     * 100 MiB, which is 104,857,600 bytes, and the cap on the copy loop in fromUri.
     */
    const val MAX_TOTAL_BYTES = 100L * 1024L * 1024L
    private const val BUFFER_SIZE = 64 * 1024

    fun fromUri(context: Context, uri: Uri): PendingAttachment {
        val resolver = context.contentResolver
        val name = resolver.query(uri, arrayOf("_display_name"), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: uri.lastPathSegment ?: "文件"
        // The extension fallback lowercases the name's suffix, so "Photo.JPG" looks up "jpg". A
        // name without a dot gives an empty extension and ends at octet-stream.
        val mime = resolver.getType(uri) ?: MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
            ?: "application/octet-stream"
        val root = Settings(context).uploadRoot.canonicalFile
        // createTempFile needs the directory to exist, so it is created first.
        root.mkdirs()
        var total = 0L
        val source = File.createTempFile("upload-", ".bin", root)
        try {
            checkNotNull(resolver.openInputStream(uri)) { "无法读取文件" }.use { input ->
                source.outputStream().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        // The interrupt flag is checked once per 64 KiB chunk. The exception
                        // reaches the catch below, which deletes the partial file.
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("附件读取已取消")
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        // The check runs before the write, so a chunk that crosses the limit is
                        // never written.
                        require(total <= MAX_TOTAL_BYTES) { "文件超过 100MiB 上限" }
                        output.write(buffer, 0, n)
                    }
                    require(total > 0L) { "不能上传空文件" }
                    // Flushes the data to storage before the file is reopened for sniffing and
                    // reading.
                    output.fd.sync()
                }
            }
            val signature = source.inputStream().use { input ->
                ByteArray(32).let { it.copyOf(input.read(it).coerceAtLeast(0)) }
            }
            val detected = attachmentMime(signature, mime)
            val image = detected.startsWith("image/")
            // Files above 2 MiB stay on disk and are referenced by path instead of inlined.
            if (source.length() > 2L * 1024L * 1024L) {
                // The temp file is kept here and the returned path refers to it, so the caller
                // owns its deletion.
                return PendingAttachment(name, "", image, source.length(), source.absolutePath, detected)
            }
            val bytes = source.readBytes()
            val attachment = PendingAttachment(name, "data:$detected;base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}", image, bytes.size.toLong())
            source.delete()
            return attachment
        } catch (e: Throwable) {
            source.delete()
            throw e
        }
    }

    @Throws(IOException::class)
    internal fun readBounded(input: InputStream, limit: Long): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // A chunk that would push the buffered total past limit fails before it is appended.
            require(output.size().toLong() + count <= limit) { "文件超过 100MiB 上限" }
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }
}

internal fun decodedDataSize(uri: String): Long {
    val payload = uri.substringAfter(',', "")
    val padding = payload.takeLast(2).count { it == '=' }
    // For the payload "QUI=", 4 chars times 3/4 gives 3, minus 1 padding gives 2 bytes. A uri
    // without a comma yields 0.
    return (payload.length.toLong() * 3L / 4L - padding).coerceAtLeast(0L)
}
