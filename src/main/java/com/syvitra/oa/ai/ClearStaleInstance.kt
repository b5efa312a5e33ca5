/*
 * Replaces the instance list and re-selects the current instance by id, leaving it null when that
 * id is no longer listed.
 */
package com.syvitra.oa.ai

internal fun AppViewModel.clearStaleInstance(
    gen: Long,
    source: Int?,
    instances: List<Instance>
) {
    if (gen != generation.session) return
    if (source != state.value.instance?.id) return
    state.value = state.value.copy(
        instances = instances,
        instance = instances.firstOrNull { source != null && it.id == source }
    )
}
