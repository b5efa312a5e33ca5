/*
 * Reloads artifacts only if gen is still the current session generation.
 */
package com.syvitra.oa.ai

private fun reloadArtifactsIfCurrent(gen: Long, model: AppViewModel) {
    if (gen == model.generation.session) model.loadArtifacts()
}
