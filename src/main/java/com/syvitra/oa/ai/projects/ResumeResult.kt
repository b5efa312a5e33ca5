/*
 * Resumes a stored upload record once it is confirmed as saved for this user and the identity
 * still matches. A status query decides the path. A 404 OaException means the server holds no
 * session, so a new resumable plan is requested. That plan either marks the record skipped and
 * deletes its local file, or starts the transfer. Any other failure is rethrown, and success
 * continues the transfer.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.DirectAiLogin
import com.syvitra.oa.ai.OaException
import java.io.File
import org.json.JSONObject

internal suspend fun DriveViewModel.resumeResult(
    identity: DirectAiLogin.Identity,
    record: JSONObject,
    grant: NativeGrant,
): Result<Unit> = runCatching {
    check(load(identity.uid.toString()).has(record.getString("id")))
    check(same(identity))
    // Wrapped so that a 404 can be inspected instead of aborting straight away.
    val status = runCatching {
        client.call(grant, "POST", "/api/drive/resumable/${record.getString("id")}/status", JSONObject())
    }
    if ((status.exceptionOrNull() as? OaException)?.status == 404) {
        check(same(identity))
        val plan = client.call(
            grant,
            "POST",
            "/api/drive/resumable",
            JSONObject().put("id", record.getString("id")).put("name", record.getString("name"))
                .put("size", record.getLong("size")).put("parent", record.getString("parent"))
                .put("policy", record.getString("policy")),
        ) as JSONObject
        if (plan.optBoolean("skipped")) {
            record.put("state", "skipped")
            persist(identity.uid.toString(), record)
            File(record.getString("file")).delete()
        } else {
            transfer(record, grant, identity)
        }
    } else {
        status.getOrThrow()
        transfer(record, grant, identity)
    }
}
