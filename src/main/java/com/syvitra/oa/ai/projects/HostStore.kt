/*
 * Persists a HostGrant in private SharedPreferences under fixed keys: save writes all six fields,
 * snapshot reads them back or returns null when invalid, and clear wipes everything only when the
 * stored cookie matches the given grant.
 */
package com.syvitra.oa.ai.projects

import android.content.Context
import android.content.SharedPreferences

class HostStore(context: Context) {
    // Its cookie is the __Host-gs_host_session credential.
    private val prefs = context.getSharedPreferences("project-host-auth-v1", Context.MODE_PRIVATE)

    fun snapshot(): HostGrant? {
        // Subject and cookie are required, and a missing one yields null; the other fields fall
        // back to empty strings.
        val subject = prefs.getString("sub", null) ?: return null
        val cookie = prefs.getString("cookie", null) ?: return null
        // The stored cookie is accepted only when ApiProject.cookie, given it and the session
        // name, returns it unchanged.
        if (ApiProject.cookie(cookie, "__Host-gs_host_session") != cookie) return null
        return HostGrant(
            subject = subject,
            name = prefs.getString("name", "") ?: "",
            cookie = cookie,
            csrf = prefs.getString("csrf", "") ?: "",
            userId = prefs.getString("user_id", "") ?: "",
            role = prefs.getString("role", "") ?: "",
        )
    }

    fun save(grant: HostGrant) {
        prefs.edit()
            .putString("sub", grant.subject)
            .putString("name", grant.name)
            .putString("cookie", grant.cookie)
            .putString("csrf", grant.csrf)
            .putString("user_id", grant.userId)
            .putString("role", grant.role)
            .apply()
    }

    fun clear(grant: HostGrant) {
        // The match check keeps an older grant from wiping one saved later; if snapshot returns
        // null, nothing is cleared.
        if (snapshot()?.cookie == grant.cookie) prefs.edit().clear().apply()
    }
}
