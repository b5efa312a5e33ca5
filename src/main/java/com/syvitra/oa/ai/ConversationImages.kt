/*
 * Screens conversation image references: base64 data:image URIs pass under a length cap, while raw
 * paths or host-less file URIs must give a short, control-character-free path with an image
 * extension; decodeInlineImage decodes accepted data URIs.
 */
package com.syvitra.oa.ai

import java.net.URI
import java.util.Base64

internal fun conversationImageSource(raw: String): String? {
    if (raw.startsWith("data:image/", ignoreCase = true)) {
        return raw.takeIf { it.length <= 44_040_192 && it.contains(";base64,") }
    }
    val path = runCatching {
        if (raw.startsWith("file:", ignoreCase = true)) {
            val uri = URI(raw)
            // Since && binds tighter than ||, a non-local host, any query or any fragment rejects;
            // an empty host or localhost passes.
            if (!uri.host.isNullOrBlank() && uri.host != "localhost" || uri.query != null || uri.fragment != null) {
                return null
            }
            uri.path
        } else raw
    }.getOrNull() ?: return null
    if (path.isBlank() || path.contains("://")) return null
    if (path.any { it.code < 0x20 }) return null
    if (path.length > 4096) return null
    // Matching ignores case, so photo.JPG passes but photo.jpg.txt fails.
    val isImage = Regex("""(?i)\.(png|jpe?g|webp|gif|bmp|avif)$""").containsMatchIn(path)
    return path.takeIf { isImage }
}

internal fun decodeInlineImage(uri: String): ByteArray? {
    val matches = Regex("""^data:image/(png|jpe?g|webp|gif|bmp|avif);base64,""", RegexOption.IGNORE_CASE)
        .containsMatchIn(uri)
    if (!matches || uri.length > 44_040_192) return null
    return runCatching {
        Base64.getDecoder().decode(uri.substringAfter(','))
    }.getOrNull()
}
