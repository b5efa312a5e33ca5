package com.syvitra.oa.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reloads the session list on the main thread if the polling generation is still current.
 */
internal suspend fun AppViewModel.refreshSessions(gen: Long) {
    // Checked after the switch to main, so a restart during the hop skips the reload.
    withContext(Dispatchers.Main) {
        if (gen == generation.session) loadSessions()
    }
}
