package com.syvitra.oa.ai

import org.json.JSONObject

/** Asks the server to move the target session, at its retention generation, to the trash. */
suspend fun AppViewModel.deleteSessionReceipt(
    identity: Settings.AuthSnapshot,
    instance: Instance,
    target: Session,
): JSONObject = api.callAs(
    identity,
    "POST",
    "/opencode-instances/${instance.id}/retention",
    JSONObject()
        .put("session_id", target.id)
        .put("action", "trash")
        .put("generation", target.retentionGeneration),
)
