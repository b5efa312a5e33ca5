/*
 * Persists one project's session and write guard in SharedPreferences named per app id. It stores
 * a single grant, tied to one subject. For each subject it also keeps a pending-write map, filled
 * by begin and cleared by finish, so a second write cannot start before the first one's outcome is
 * checked. Every write uses commit and checks the result, so a failed save throws.
 */
package com.syvitra.oa.ai.projects

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONException
import org.json.JSONObject

class NativeProjectStore(context: Context, val project: NativeProject) {
    private val prefs = context.getSharedPreferences("native-project-${project.app.id}-v1", Context.MODE_PRIVATE)

    /**
     * Returns null when the stored grant belongs to another subject or has no cookie.
     */
    fun load(subject: String): NativeGrant? =
        if (prefs.getString("subject", null) == subject) {
            prefs.getString("cookie", null)?.let {
                NativeGrant(subject, it, prefs.getString("csrf", "").orEmpty(), prefs.getString("name", "").orEmpty())
            }
        } else null

    fun save(g: NativeGrant) = check(
        prefs.edit().putString("subject", g.subject).putString("cookie", g.cookie)
            .putString("csrf", g.csrf).putString("name", g.name).commit()
    )

    /**
     * Unreadable stored JSON throws instead of returning an empty map, so a corrupted record
     * cannot silently unblock writes.
     */
    fun pending(subject: String): JSONObject =
        runCatching { JSONObject(prefs.getString("pending-$subject", "{}").orEmpty()) }
            .getOrElse { error("原任务保护不可读，已暂停写入") }

    @Throws(JSONException::class)
    fun begin(
        subject: String,
        scope: String,
        id: String,
        path: String,
        readbackMethod: String = "GET",
        originalPath: String = "",
        originalMethod: String = "POST",
        body: JSONObject? = null
    ) {
        val map = pending(subject)
        // Only one pending entry is allowed across all scopes.
        check(map.length() == 0) { "原操作结果尚未确认，请先核对原任务" }
        // If body is null, JSONObject.put removes the key, so the "body" member is simply left
        // out.
        map.put(
            scope,
            JSONObject().put("id", id).put("path", path).put("method", readbackMethod)
                .put("original_path", originalPath).put("original_method", originalMethod)
                .put("body", body)
        )
        check(prefs.edit().putString("pending-$subject", map.toString()).commit())
    }

    fun finish(subject: String, scope: String) {
        val map = pending(subject)
        // Removing a scope that is absent leaves the map unchanged, but it is still rewritten.
        map.remove(scope)
        check(prefs.edit().putString("pending-$subject", map.toString()).commit())
    }
}
