/*
 * Suspend wrapper that forwards to the Api and returns its JSONArray unchanged.
 */
package com.syvitra.oa.ai

import org.json.JSONArray

internal suspend fun addSkillReference(
    api: Api,
    instanceId: Int,
    trimmedName: String,
    trimmedPath: String
): JSONArray {
    return api.addSkillReference(instanceId, trimmedName, trimmedPath)
}
