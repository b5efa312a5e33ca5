package com.syvitra.oa.ai

/**
 * Zero-argument form of the visible-project callback; it always calls visibleProject.
 */
internal class VisibleProjectAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.visibleProject()
    }
}

/** The rotation callback of the unified identity for the other projects: reapply the visible project. */
internal fun interactionAction(activity: MainActivity): () -> Unit = VisibleProjectAction(activity)
