package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.DirectAiLogin
import org.json.JSONObject

// Posts a visit for the library item, provided the identity is still the current one;
// any failure is returned in the Result.
suspend fun DriveViewModel.visitResult(
    identity: DirectAiLogin.Identity,
    grant: NativeGrant,
    id: String,
): Result<Any?> = runCatching {
    // A stale identity throws here and becomes a failed Result before any request is sent.
    check(same(identity))
    client.call(grant, "POST", "/api/drive/library/$id/visit", JSONObject())
}
