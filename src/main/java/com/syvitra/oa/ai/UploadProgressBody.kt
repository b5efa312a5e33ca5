package com.syvitra.oa.ai

import java.util.Locale
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Wraps a request body and reports transferred bytes.
 * The callback is invoked on the writing thread; callers must marshal
 * UI updates themselves.
 */
class UploadProgressBody(
    private val body: RequestBody,
    private val progress: (sent: Long, total: Long) -> Unit
) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // May be -1 when the wrapped body's length is unknown.
        val total = contentLength()
        var sent = 0L
        var lastReportNs = System.nanoTime()
        progress(0L, total)
        val countingSink = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                sent += byteCount
                val now = System.nanoTime()
                // At most ~5 updates per second; the final update is sent after the body is written.
                if (now - lastReportNs >= 200_000_000L && (total < 0 || sent < total)) {
                    lastReportNs = now
                    progress(sent, total)
                }
            }
        }
        val buffered = countingSink.buffer()
        body.writeTo(buffered)
        // Flushing pushes buffered bytes through the counting sink, so the final report sees the
        // full count.
        buffered.flush()
        progress(sent, total)
    }

    /**
     * OkHttp does not retry one-shot bodies, so this body is written once.
     */
    override fun isOneShot(): Boolean = true
}

fun uploadProgressLabel(sent: Long, total: Long): String {
    if (total >= 0 && sent >= total) return "上传完成，等待 OA 确认；请勿重复发送"
    return if (total > 0) {
        // Capped at 99 so only the completion message means done; 999 of 1000 bytes shows 99%.
        val percent = (sent * 100 / total).coerceIn(0, 99)
        "正在上传附件 $percent%（${formatMiB(sent)} / ${formatMiB(total)}）"
    } else {
        "正在上传附件（已传 ${formatMiB(sent)}）"
    }
}

private fun formatMiB(bytes: Long): String =
    String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0 * 1024.0))
