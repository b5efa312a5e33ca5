package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject

fun compactModelName(record: JSONObject): String {
    // A JSON null reads back as the text "null", so it counts as missing. The fallback keeps the
    // id's last path segment: "a/b" gives "b".
    val name = record.optString("name").takeIf { it.isNotBlank() && it != "null" }
    return name ?: record.optString("id").substringAfterLast('/')
}

fun modelDisplayName(record: JSONObject, all: List<JSONObject>): String {
    val base = compactModelName(record)
    // A name shared by several distinct keys gets a 1-based channel suffix, taken from its order
    // in all.
    val rows = all.filter { compactModelName(it) == base }.distinctBy { ModelChoice.from(it)?.key }
    if (rows.size <= 1) return base
    val index = rows.indexOfFirst { ModelChoice.from(it)?.key == ModelChoice.from(record)?.key }
    return "$base · 渠道${index + 1}"
}

fun allowedSessionModels(rows: JSONArray, disabled: Set<String>): List<JSONObject> =
    allowedSessionModels(rows, InstanceModelPolicy(disabled))

fun allowedSessionModels(rows: JSONArray, policy: InstanceModelPolicy): List<JSONObject> =
    (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
        .filter {
            val choice = ModelChoice.from(it)
            choice != null &&
                it.optBoolean("enabled", true) &&
                it.optString("status") != "deprecated" &&
                policy.allows(choice)
        }
        .sortedWith(compareBy({ it.optString("providerID") }, { it.optString("id") }))

fun modelVariants(model: JSONObject?): List<String> {
    val values = model?.optJSONArray("variants") ?: return emptyList()
    // Each entry may be an object carrying an id, or a plain string.
    return (0 until values.length()).map { index -> values.optJSONObject(index)?.optString("id")
        ?: values.optString(index) }.filter { it.isNotBlank() }.distinct()
}

fun reasoningLabel(id: String, name: String = ""): String {
    return when (id) {
        "none" -> "无"
        "minimal" -> "最小"
        "thinking" -> "思考"
        "low" -> "低"
        "medium" -> "中"
        "high" -> "高"
        "xhigh" -> "较高"
        "max" -> "最高"
        else -> name.trim().ifBlank { id.ifBlank { "默认" } }
    }
}
