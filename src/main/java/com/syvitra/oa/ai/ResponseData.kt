/*
 * Unwraps the "data" field of server JSON responses into an object or an array. Text that cannot
 * be parsed, a missing field or a null value all throw OaException with code 0, as does a value of
 * the wrong kind. The file also derives external-execution state and labels from AppState, and
 * checks remote session groups before building SessionGroups.
 */
package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ResponseData {
    @Throws(OaException::class)
    private fun data(text: String): Any = try {
        val value = JSONObject(text).get("data")
        // JSONObject.NULL is turned into an error so that a null value reaches the same catch and
        // becomes bad_response.
        if (value == JSONObject.NULL) error("null")
        value
    } catch (e: Exception) {
        throw OaException(0, "bad_response", "服务端响应格式异常，请刷新重试")
    }

    fun objectValue(text: String): JSONObject = data(text) as? JSONObject
        ?: throw OaException(0, "bad_response", "服务端对象响应格式异常")

    fun listValue(text: String): JSONArray = data(text) as? JSONArray
        ?: throw OaException(0, "bad_response", "服务端列表响应格式异常")
}

internal fun AppState.externalMode(): Boolean =
    externalExecution?.optString("mode") == "external"

/**
 * Returns null unless mode is "external"; any connection value not listed falls through to the
 * last label.
 */
internal fun externalExecutionLabel(execution: JSONObject?): String? {
    if (execution?.optString("mode") != "external") return null
    val connection = when (execution.optString("connection")) {
        "connected" -> "执行端在线"
        "disconnected" -> "执行端离线"
        "expired" -> "接入已过期"
        "revoked" -> "接入已撤销"
        else -> "执行端未接入"
    }
    val task = if (execution.optJSONObject("task") != null) " · 有任务处理中" else ""
    return "外部执行中 · $connection$task"
}

internal fun AppState.currentSessionGroupActive(): Boolean {
    val current = session ?: return false
    val activeIds = instance?.activeSessionIds?.toSet().orEmpty()
    // When the current session is not active itself, the result comes from SessionTree.running,
    // given the same active ids.
    if (current.id in activeIds) return true
    // The current session may not be listed yet; include it so the tree can resolve its group.
    val missing = current.takeIf { sessions.none { it.id == current.id } }
    return SessionTree(sessions + listOfNotNull(missing)).running(current.id, activeIds)
}

@Throws(JSONException::class)
internal fun decodeRemoteGroups(json: JSONObject): SessionGroups {
    val array = json.getJSONArray("groups")
    val assignments = json.getJSONObject("assignments")
    val revision = json.getLong("revision")
    // A missing field throws JSONException from the get calls, while the require checks throw
    // IllegalArgumentException.
    require(revision >= 0) { "分组版本无效" }
    val groups = (0 until array.length()).map { index ->
        val group = array.getJSONObject(index)
        SessionGroup(
            id = group.getString("id"),
            name = group.getString("name"),
            collapsed = group.optBoolean("collapsed")
        )
    }
    require(groups.none { it.id.isBlank() || it.name.isBlank() } &&
        groups.map { it.id }.distinct().size == groups.size) { "分组数据无效" }
    val remoteAssignments = assignments.keys().asSequence().associateWith(assignments::getString)
    // Every assigned group id must name a decoded group, so an assignment to a group that is
    // absent fails the whole decode.
    require(remoteAssignments.values.all { id -> groups.any { it.id == id } }) { "分组归属无效" }
    return SessionGroups(groups, remoteAssignments, revision)
}
