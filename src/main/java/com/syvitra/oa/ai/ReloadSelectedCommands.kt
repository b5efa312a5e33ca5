/*
 * Reloads the selected session's commands with the given queue epoch, but only if the generation,
 * identity, session and instance are unchanged.
 */
package com.syvitra.oa.ai

internal fun AppViewModel.reloadSelectedCommands(
    gen: Long,
    identity: Settings.AuthSnapshot,
    selected: String?,
    source: Int?,
    queueEpoch: Long
) {
    if (gen != generation.session || !settings.isCurrent(identity) ||
        state.value.session?.id != selected ||
        state.value.instance?.id != source
    ) return
    loadCommands(observedEpoch = queueEpoch)
}
