/*
 * Asks the server to abort a resumable drive upload for the same identity and stores the returned
 * status on the record; any failed check or call ends up as a failure in the returned Result.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.DirectAiLogin
import org.json.JSONObject
import java.io.File

internal suspend fun DriveViewModel.abortResult(identity: DirectAiLogin.Identity, grant: NativeGrant, id: String, record: JSONObject) =
    runCatching {
        check(same(identity))
        val body = client.call(grant, "POST", "/api/drive/resumable/$id/abort", JSONObject()) as JSONObject
        val state = body.optString("status")
        check(state in setOf("completed", "aborted", "conflict")) { "原取消结果仍待核对" }
        record.put("state", state)
        persist(identity.uid.toString(), record)
        // A conflict status keeps the local file; only completed or aborted deletes it.
        if (state in setOf("completed", "aborted")) {
            File(record.getString("file")).delete()
        }
    }
