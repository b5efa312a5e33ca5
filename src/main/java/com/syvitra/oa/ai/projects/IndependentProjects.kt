/*
 * Helpers for native projects: session cookie extraction, a per-project API path allow-list, and
 * JSON array unpacking.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the whole "name=value" pair, and only when exactly one exists with a 64-character
 * lowercase hex value; duplicates give null.
 */
fun nativeCookie(header: String?, name: String): String? = header?.split(';')
    ?.map(String::trim)
    ?.filter { it.startsWith("$name=") }
    ?.singleOrNull()
    ?.takeIf { it.substringAfter('=').matches(Regex("[a-f0-9]{64}")) }

fun nativePathAllowed(project: NativeProject, path: String): Boolean {
    if (path == "/api/me" || path == "/api/oa-session") return true
    val owner = when (project) {
        NativeProject.DRIVE -> "drive"
        NativeProject.DOMAIN -> "domain-(?:operations|availability)"
    }
    // For DOMAIN, "/api/domain-operations/a-1" passes, while uppercase letters, a trailing slash
    // or an empty segment fail.
    return path.matches(Regex("/api/(?:$owner)(?:/[a-z0-9-]+)*")) && !path.contains("//")
}

/**
 * A null array gives an empty list; elements that are not objects are skipped.
 */
fun jsonObjects(rows: JSONArray?): List<JSONObject> =
    (0 until (rows?.length() ?: 0)).mapNotNull { index -> rows!!.optJSONObject(index) }
