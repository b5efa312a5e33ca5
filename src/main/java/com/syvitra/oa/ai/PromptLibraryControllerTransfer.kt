/*
 * Posts a transfer request to the transfers endpoint after removing its operation field.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

suspend fun PromptLibraryController.transferRequest(request: JSONObject): JSONObject {
    check(current())
    // Reparsing from a string makes a copy, so the caller's object keeps its operation key.
    return call("POST", "/prompt-library/transfers", JSONObject(request.toString()).apply { remove("operation") })
}
