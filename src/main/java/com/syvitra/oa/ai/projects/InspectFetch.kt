/*
 * Runs a client call on the IO dispatcher and wraps any failure, including a reply that is not an
 * object, in a Result.
 */
package com.syvitra.oa.ai.projects

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun NativeProjectViewModel.inspectFetch(
    grant: NativeGrant,
    method: String,
    path: String,
): Result<JSONObject> = withContext(Dispatchers.IO) {
    runCatching { client.call(grant, method, path) as JSONObject }
}
