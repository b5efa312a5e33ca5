/*
 * Replays a saved request through client.call with its stored method, path and body.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONObject

/**
 * 按记录中保存的原方法、原路径和请求体调用原接口，结果必须是 JSON 对象。
 */
internal suspend fun NativeProjectViewModel.resumeOriginal(
    grant: NativeGrant,
    request: JSONObject,
): Result<JSONObject> = runCatching {
    val method = request.getString("original_method")
    val path = request.getString("original_path")
    // A missing key or a non-object reply throws, which runCatching returns as a failure.
    client.call(grant, method, path, request.getJSONObject("body")) as JSONObject
}
