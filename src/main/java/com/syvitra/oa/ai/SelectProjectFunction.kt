package com.syvitra.oa.ai

import com.syvitra.oa.ai.projects.AppProject

/**
 * Forwards a chosen project to the activity's selectProject as an (AppProject) -> Unit callback.
 */
internal class SelectProjectFunction(private val activity: MainActivity) : (AppProject) -> Unit {
    override fun invoke(projectValue: AppProject) {
        activity.selectProject(projectValue)
    }
}
