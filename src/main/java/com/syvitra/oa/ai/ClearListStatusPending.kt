/*
 * Clears the pending list-status marker for gen and resyncs if gen is still current.
 */
package com.syvitra.oa.ai

internal fun clearListStatusPending(model: AppViewModel, gen: Long) {
    if (model.listStatusPending == gen) {
        model.listStatusPending = null
        if (gen == model.generation.instance) model.syncSessionListStatus()
    }
}
