/*
 * Forwards session creation to the engine API, passing the model's shared create-receipt store and
 * an optional group id.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

internal suspend fun createSessionRequest(
    model: AppViewModel,
    instance: Instance,
    agent: String,
    body: JSONObject?,
    snapshot: Settings.AuthSnapshot,
    groupId: String?,
): JSONObject {
    return model.api.engineCreateSession(
        instance.id,
        agent,
        body,
        snapshot,
        model.sessionCreateReceipts,
        groupId,
    )
}
