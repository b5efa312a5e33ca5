/*
 * Provides an OkHttp request body that sends one slice of a local file: length bytes starting at
 * offset, as octet-stream. writeTo reads 64 KiB chunks and checks on each chunk that the model's
 * identity still matches. Progress is reported as an absolute position, offset + sent, against the
 * whole file length.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.DirectAiLogin
import java.io.File
import java.io.RandomAccessFile
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject

class TransferBody(
    private val length: Long,
    private val file: File,
    private val offset: Long,
    private val model: DriveViewModel,
    private val identity: DirectAiLogin.Identity,
    private val record: JSONObject,
) : RequestBody() {
    override fun contentLength(): Long = length

    override fun contentType() = "application/octet-stream".toMediaType()

    override fun writeTo(sink: BufferedSink) {
        RandomAccessFile(file, "r").use { input ->
            input.seek(offset)
            val bytes = ByteArray(65536)
            var remaining = length
            var sent = 0L
            var reported = 0L
            while (remaining > 0) {
                check(model.same(identity))
                val read = input.read(bytes, 0, minOf(remaining, bytes.size.toLong()).toInt())
                // A zero or negative read means the file ended before length bytes were sent,
                // which fails the upload.
                check(read > 0)
                sink.write(bytes, 0, read)
                sent += read
                remaining -= read
                val now = System.nanoTime()
                // Report progress at most every 150 ms and always after the last chunk.
                if (now - reported > 150_000_000 || remaining == 0L) {
                    model.progress(
                        identity,
                        record.getString("name"),
                        offset + sent,
                        file.length(),
                    )
                    reported = now
                }
            }
        }
    }
}
