/*
 * Keeps session groups and per-session flags either in private shared preferences under the scope
 * key, when instanceId is null, or on an instance's session-groups endpoint. The login identity is
 * captured at construction, and each public call checks that it is still current, so a changed
 * login makes the store throw. The first remote load posts any locally stored groups to the server
 * once.
 */
package com.syvitra.oa.ai

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SessionGroupStore(
    context: Context,
    private val scope: String,
    private val instanceId: Int? = null,
) {
    private val settings = Settings(context)
    private val identity = settings.snapshot()
    private val api = Api(settings)
    /**
     * This is only used when instanceId is non-null, because each remote path checks or branches
     * on that first.
     */
    private val endpoint = "/opencode-instances/$instanceId/session-groups"
    private val prefs = context.getSharedPreferences("session_groups", Context.MODE_PRIVATE)

    fun load(): SessionGroups {
        if (!settings.isCurrent(identity)) error("登录身份已变化")
        if (instanceId == null) {
            val raw = prefs.getString(scope, null)
            // In local mode a missing key decodes as "{}", which gives no groups, no assignments
            // and revision 0.
            return decode(JSONObject(raw ?: "{}"))
        }
        // This GET result is kept only when no migration runs; otherwise the POST reply replaces
        // it.
        val remote = api.callAs(identity, "GET", endpoint)
        val raw = prefs.getString(scope, null)
        // Locally stored groups are uploaded once, tagged with a stable import source id.
        if (raw != null && !prefs.getBoolean("$scope:migrated", false)) {
            // The source id is committed before the POST, so a failed upload that is retried later
            // reuses the same id; migrated is set only after the POST returns.
            val source = prefs.getString("$scope:source", null)
                ?: UUID.randomUUID().toString().also { check(prefs.edit().putString("$scope:source", it).commit()) }
            check(settings.isCurrent(identity))
            return decodeRemoteGroups(api.callAs(identity, "POST", endpoint, JSONObject(raw).put("import_source", source)))
                .also { check(prefs.edit().putBoolean("$scope:migrated", true).commit()) }
        }
        return decodeRemoteGroups(remote)
    }

    private fun decode(json: JSONObject): SessionGroups {
        val groups = json.optJSONArray("groups") ?: JSONArray()
        val assignments = json.optJSONObject("assignments") ?: JSONObject()
        // Each group needs an id and a name, or getString throws; collapsed defaults to false and
        // revision to 0.
        return SessionGroups(
            groups = (0 until groups.length()).map { index ->
                groups.getJSONObject(index).let { value ->
                    SessionGroup(value.getString("id"), value.getString("name"), value.optBoolean("collapsed"))
                }
            },
            assignments = assignments.keys().asSequence()
                .associateWith { assignments.getString(it) },
            revision = json.optLong("revision"),
        )
    }

    private fun decodeRemoteGroups(json: JSONObject): SessionGroups {
        val groups = decode(json)
        val pinned = json.optJSONObject("pinned") ?: JSONObject()
        val archived = json.optJSONObject("archived") ?: JSONObject()
        val workSessionIds = json.optJSONObject("work_session_ids") ?: JSONObject()
        val todos = json.optJSONObject("todos") ?: JSONObject()
        return groups.copy(
            pinned = pinned.keys().asSequence().associateWith { pinned.getString(it) },
            archived = archived.keys().asSequence().mapNotNull { key ->
                val value = archived.opt(key)
                // Numbers or numeric strings are accepted and anything else is skipped, so
                // {"a":5,"b":"7","c":"x"} gives {a=5, b=7}.
                val time = when (value) {
                    is Number -> value.toLong()
                    is String -> value.toLongOrNull() ?: return@mapNotNull null
                    else -> return@mapNotNull null
                }
                key to time
            }.toMap(),
            workSessionIds = workSessionIds.keys().asSequence().mapNotNull { key ->
                val value = workSessionIds.opt(key)
                val number = when (value) {
                    is Number -> value.toLong()
                    is String -> value.toLongOrNull() ?: return@mapNotNull null
                    else -> return@mapNotNull null
                }
                key to number
            }.toMap(),
            todos = todos.keys().asSequence().filter { todos.opt(it) == true }.associateWith { true },
        )
    }

    fun setTodo(sessionId: String, todo: Boolean): SessionGroups {
        check(instanceId != null && settings.isCurrent(identity)) { "请先选择有效实例" }
        api.callAs(identity, "POST", "$endpoint/todo", JSONObject().put("session_id", sessionId).put("todo", todo))
        check(settings.isCurrent(identity)) { "登录身份已变化" }
        return load()
    }

    fun save(value: SessionGroups): SessionGroups {
        val groups = JSONArray()
        value.groups.forEach { group ->
            groups.put(JSONObject().put("id", group.id).put("name", group.name).put("collapsed", group.collapsed))
        }
        val assignments = JSONObject(value.assignments)
        val json = JSONObject()
            .put("groups", groups)
            .put("assignments", assignments)
            .put("revision", value.revision)
        if (instanceId != null) {
            json.put("pinned", JSONObject(value.pinned)).put("archived", JSONObject(value.archived))
        }
        check(settings.isCurrent(identity)) { "登录身份已变化" }
        if (instanceId != null) return decodeRemoteGroups(api.callAs(identity, "POST", endpoint, json))
        // commit writes synchronously and returns false on failure, which check turns into an
        // error; the local path returns its input unchanged.
        check(prefs.edit().putString(scope, json.toString()).commit()) { "分组未能保存，请检查手机存储空间" }
        return value
    }
}
