/*
 * Sends a GET for the session under runInterruptible with a 20000 ms timeout. Any response that is
 * not a JSON object becomes null rather than an exception.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

/** 读取当前会话详情（含模型选择），用于图片能力判断 */
internal suspend fun fetchSessionDetail(
    model: AppViewModel,
    snapshot: Settings.AuthSnapshot,
    instance: Instance,
    session: Session,
): JSONObject? = runInterruptible {
    model.api.engineAs(snapshot, instance.id, "GET", "/api/session/${session.id}", timeoutMs = 20000L) as? JSONObject
}
