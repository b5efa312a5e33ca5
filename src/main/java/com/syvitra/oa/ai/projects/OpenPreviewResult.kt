/*
 * Downloads a drive row's preview into a temporary cache file and returns it as a DrivePreview
 * inside a Result. The server supplies a URL and MIME type. The URL must pass trustedDriveTransfer
 * and the type must be in a fixed set. The body is streamed to disk in 64 KiB chunks, and the
 * identity is checked again on every chunk. The final byte count must match the row's size. Any
 * failure deletes the temporary file before runCatching captures it.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.DirectAiLogin
import java.io.File
import okhttp3.Request
import org.json.JSONObject

internal suspend fun DriveViewModel.openPreviewResult(
    identity: DirectAiLogin.Identity,
    grant: NativeGrant,
    row: JSONObject,
): Result<DrivePreview> = runCatching {
    check(same(identity))
    val data = client.call(
        grant,
        "POST",
        "/api/drive/${row.getString("id")}/preview",
        JSONObject(),
    ) as JSONObject
    val url = data.getString("url")
    check(trustedDriveTransfer(url))
    val mime = data.getString("mime")
    check(mime in setOf("image/jpeg", "image/png", "image/gif", "image/webp", "application/pdf"))
    val file = File.createTempFile("drive-preview-", ".original", getApplication<android.app.Application>().cacheDir)
    try {
        var total = 0L
        transport.newCall(
            Request.Builder().url(url).header("Origin", NativeProject.DRIVE.origin).build(),
        ).execute().use { response ->
                check(response.isSuccessful)
                response.body!!.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val bytes = ByteArray(65536)
                        while (true) {
                            check(same(identity))
                            val read = input.read(bytes)
                            if (read < 0) break
                            total += read
                            // Caps the download at 104857600 bytes (100 × 1024 × 1024), so a
                            // larger body fails midway.
                            check(total <= 104857600L) { "预览最大100MiB，请使用保存到手机" }
                            output.write(bytes, 0, read)
                        }
                    }
                }
        }
        // A truncated body fails here because the count must equal the row's recorded size
        // exactly.
        check(total == row.getLong("size")) { "原件预览不完整" }
        check(same(identity))
        DrivePreview(file, mime, identity.uid.toString())
    } catch (e: Exception) {
        // Removes the partial file before rethrowing, so a failed preview leaves nothing in the
        // cache.
        file.delete()
        throw e
    }
}
