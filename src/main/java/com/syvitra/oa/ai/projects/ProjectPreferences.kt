/*
 * Keeps the selected project's id in private shared preferences.
 */
package com.syvitra.oa.ai.projects

import android.content.Context

/** 保存当前选中的项目 ID。 */
internal class ProjectPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("app-project-shell-v1", Context.MODE_PRIVATE)

    /**
     * Each read passes the stored id, or null if unset, to AppProject.from.
     */
    var selected: AppProject
        get() = AppProject.from(prefs.getString("selected", null))
        set(value) = prefs.edit().putString("selected", value.id).apply()
}
