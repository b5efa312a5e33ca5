/*
 * Persists the chosen session list layout per account and instance in private shared preferences,
 * with GROUP as the fallback.
 */
package com.syvitra.oa.ai

import android.content.Context
import android.content.SharedPreferences

class SessionLayoutStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("session_list_layout", Context.MODE_PRIVATE)
    /**
     * A null instance is written as the text "null", so it gets its own slot.
     */
    private fun key(identity: Settings.AuthSnapshot, instance: Int?) =
        "${identity.site}|${identity.key}|$instance"
    /**
     * A missing or unknown value makes valueOf throw, and the caught error yields GROUP.
     */
    fun load(identity: Settings.AuthSnapshot, instance: Int?): SessionListLayout = runCatching {
        SessionListLayout.valueOf(prefs.getString(key(identity, instance), null).orEmpty())
    }.getOrDefault(SessionListLayout.GROUP)
    fun save(identity: Settings.AuthSnapshot, instance: Int?, layout: SessionListLayout) {
        prefs.edit().putString(key(identity, instance), layout.name).apply()
    }
}
