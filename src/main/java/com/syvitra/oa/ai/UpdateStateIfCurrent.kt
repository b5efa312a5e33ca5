/*
 * Applies a state transform only while the given generation is still current, discarding stale
 * updates.
 */
package com.syvitra.oa.ai

internal fun AppViewModel.updateStateIfCurrent(scope: SessionSync.Generation, block: (AppState) -> AppState) { if (scope == generation) state.value = block(state.value) }
