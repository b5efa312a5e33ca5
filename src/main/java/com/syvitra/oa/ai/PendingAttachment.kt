/*
 * Models one attachment carried as a data URI; for example "data:image/png;base64,..." gives a
 * default mimeType of "image/png".
 */
package com.syvitra.oa.ai

import org.json.JSONObject

data class PendingAttachment(
    val name: String,
    val dataUri: String,
    val isImage: Boolean,
    val originalSize: Long = decodedDataSize(dataUri),
    val localFile: String? = null,
    val mimeType: String = dataUri.substringAfter("data:").substringBefore(';')
) {
    fun toJson() = JSONObject().put("name", name).put("uri", dataUri)
        .put("mime", mimeType).apply {
            // The local file path and original size are written only when localFile is set.
            if (localFile != null) put("local_file", localFile).put("original_size", originalSize)
        }
}
