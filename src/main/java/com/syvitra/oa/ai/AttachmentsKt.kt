@file:JvmName("AttachmentsKt")

package com.syvitra.oa.ai

/**
 * For example, 8 payload chars ending "==" give 8*3/4-2 = 4 bytes. No comma gives 0.
 */
internal fun decodedDataSize(uri: String): Long {
    val payload = uri.substringAfter(',', "")
    val padding = payload.takeLast(2).count { it == '=' }
    return (payload.length.toLong() * 3L / 4L - padding).coerceAtLeast(0L)
}
