/*
 * Builds the model rows offered for a new session by filtering the scope's engine models through
 * its model policy.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

internal fun AppViewModel.newSessionModelRows(scope: AppViewModel.NewModelScope): List<JSONObject> {
    val policy = api.modelPolicy(scope.instance, scope.identity)
    return allowedSessionModels(api.engineModels(scope.instance, scope.identity, true), policy)
}
