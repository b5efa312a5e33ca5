/*
 * Identifies a model by provider and id plus an optional variant; body() wraps it as a nested
 * "model" request object, and from() parses that inner object back.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

data class ModelChoice(val provider: String, val id: String, val variant: String = "") {
    val key get() = "$provider/$id"
    val label get() = id.substringAfterLast('/') + if (variant.isBlank()) "" else " · ${reasoningLabel(variant)}"
    fun body() = JSONObject().put("model", JSONObject().put("id", id).put("providerID", provider).apply { if (variant.isNotBlank()) put("variant", variant) })
    /**
     * A blank id or providerID yields null.
     */
    companion object { fun from(o: JSONObject): ModelChoice? { val id = o.optString("id"); val p = o.optString("providerID"); return if (id.isBlank() || p.isBlank()) null else ModelChoice(p, id, o.optString("variant")) } }
}
