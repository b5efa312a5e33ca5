/*
 * Downloads a drive file, or an archive when the row carries archive_ids, into a user-chosen Uri.
 * The server first returns a transfer URL. The bytes are streamed into a cache temp file,
 * size-checked, then copied to the Uri, and the temp file is deleted whether or not this succeeds.
 * The identity is rechecked for every buffer, so a login change stops the transfer partway; all
 * failures surface in the returned Result.
 */
package com.syvitra.oa.ai.projects

import android.app.Application
import android.net.Uri
import com.syvitra.oa.ai.DirectAiLogin
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import java.io.File

internal suspend fun DriveViewModel.downloadResult(row: JSONObject, grant: NativeGrant, identity: DirectAiLogin.Identity, uri: Uri) =
    runCatching {
        val ids = row.optJSONArray("archive_ids")
        // Single files call their own download endpoint with an empty body, while archives post
        // the id list to the archive endpoint.
        val initial = client.call(
            grant,
            "POST",
            if (ids == null) "/api/drive/${row.getString("id")}/download" else "/api/drive/archive",
            if (ids == null) JSONObject() else JSONObject().put("ids", ids)
        ) as JSONObject
        val transfer = initial.getString("url")
        check(trustedDriveTransfer(transfer))
        val request = Request.Builder().url(transfer).header("Origin", NativeProject.DRIVE.origin)
        // Archive transfers become POSTs carrying the ticket from the first response; single
        // downloads remain GET requests.
        if (ids != null) {
            request.post(
                FormBody.Builder()
                    .add("ticket", initial.getString("ticket"))
                    .build()
            )
        }
        // Staging in the cache keeps a failed or oversized download from ever writing to the
        // destination Uri.
        val temp = File.createTempFile("drive-download-", ".part", getApplication<Application>().cacheDir)
        try {
            var total = 0L
            transport.newCall(request.build()).execute().use { response ->
                check(response.isSuccessful)
                response.body!!.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            check(same(identity))
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Single download is capped at 1 GiB on the phone
                            check(total <= 1073741824L) { "手机端单次下载上限1GiB，请拆分" }
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
            // Only single files can be checked against the row's size, because the row gives no
            // expected size for an archive.
            if (ids == null) check(total == row.getLong("size")) { "下载大小与原文件不符" }
            check(same(identity))
            getApplication<Application>().contentResolver.openOutputStream(uri, "w")!!.use { destination ->
                temp.inputStream().use { source ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        check(same(identity))
                        val read = source.read(buffer)
                        if (read < 0) break
                        destination.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            temp.delete()
        }
    }
