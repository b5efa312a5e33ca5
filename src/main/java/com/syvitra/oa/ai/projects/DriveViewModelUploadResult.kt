package com.syvitra.oa.ai.projects

import android.net.Uri
import com.syvitra.oa.ai.DirectAiLogin

// Uploads one file under a fresh request id; any failure is returned in the Result.
suspend fun DriveViewModel.uploadOneResult(
    uri: Uri,
    parent: String,
    policy: String,
    identity: DirectAiLogin.Identity,
    grant: NativeGrant,
): Result<Unit> = runCatching {
    // Each call takes a new request id, so a repeated upload never reuses an earlier one.
    uploadOne(uri, parent, policy, identity, grant, NativeProjectViewModel.newRequestId())
}
