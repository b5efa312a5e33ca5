/*
 * Resumes a stored folder plan by running runFolder again, with failures captured in a Result.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.DirectAiLogin
import org.json.JSONObject

internal suspend fun DriveViewModel.resumeFolderResult(
    plan: JSONObject,
    grant: NativeGrant,
    identity: DirectAiLogin.Identity,
): Result<Unit> = runCatching { runFolder(plan, grant, identity) }
