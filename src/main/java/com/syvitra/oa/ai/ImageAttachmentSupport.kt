/*
 * Helpers for image attachments: reading a model's JSON to decide whether it accepts image input,
 * and choosing an attachment's MIME type.
 */
package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject

fun imageInputSupport(model: JSONObject?): Boolean? {
    // Null means the capabilities.input list is absent, so support is unknown rather than false.
    val input = model?.optJSONObject("capabilities")?.optJSONArray("input") ?: return null
    return (0 until input.length()).any { input.optString(it).equals("image", ignoreCase = true) }
}

fun requireImageInputSupport(models: JSONArray, choice: ModelChoice) {
    // The model is matched by key; if none matches, the result is null, which takes the "cannot
    // verify" error path.
    val supported = imageInputSupport((0 until models.length())
        .mapNotNull { models.optJSONObject(it) }
        .firstOrNull { ModelChoice.from(it)?.key == choice.key })
    when (supported) {
        true -> Unit
        false -> error("当前模型 ${choice.id} 不支持图片输入，尚未发送。图片和文字已保留，请在“模型”中选择支持图片的模型后发送。")
        null -> error("暂时无法核验当前模型的图片能力，尚未发送。请重新读取模型列表后再试，图片和文字已保留。")
    }
}

private fun ByteArray.startsWith(vararg prefix: Int): Boolean =
    size >= prefix.size && prefix.indices.all { (this[it].toInt() and 0xff) == prefix[it] }

/** Detects the image type from the file signature, falling back to the declared type. */
fun attachmentMime(header: ByteArray, declared: String): String {
    // ISO_8859_1 maps each byte to exactly one char, so string offsets line up with byte offsets.
    val text = header.toString(Charsets.ISO_8859_1)
    // File signatures are tested before the declared type, so they override it. The WEBP check
    // needs at least 12 bytes. Anything unmatched falls back to the declared type, lowercased.
    return when {
        header.startsWith(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
        header.startsWith(0xFF, 0xD8, 0xFF) -> "image/jpeg"
        text.startsWith("GIF87a") || text.startsWith("GIF89a") -> "image/gif"
        text.startsWith("RIFF") && text.length >= 12 && text.substring(8, 12) == "WEBP" -> "image/webp"
        header.startsWith(0x42, 0x4D) -> "image/bmp"
        declared.lowercase() == "image/jpg" -> "image/jpeg"
        else -> declared.lowercase()
    }
}
