package com.syvitra.oa.ai

import org.json.JSONException
import org.json.JSONObject

/**
 * Throws if request lacks request_id or mode; a missing library_owner_id counts as 0 on either
 * side.
 */
@Throws(JSONException::class)
fun promptReceiptMatches(request: JSONObject, receipt: JSONObject) =
    receipt.optString("request_id") == request.getString("request_id") &&
        receipt.optString("mode") == request.getString("mode") &&
        receipt.optInt("library_owner_id", 0) == request.optInt("library_owner_id", 0) &&
        receipt.optJSONArray("command_ids") != null
