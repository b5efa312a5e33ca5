/*
 * Builds a folder plan and persists it for the user first, so the stored plan exists before
 * runFolder starts.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.DirectAiLogin
import org.json.JSONObject

internal suspend fun DriveViewModel.startBatchResult(
    makePlan: () -> JSONObject,
    identity: DirectAiLogin.Identity,
    grant: NativeGrant,
): Result<Unit> = runCatching {
    val plan = makePlan()
    persistFolder(identity.uid.toString(), plan)
    runFolder(plan, grant, identity)
}
