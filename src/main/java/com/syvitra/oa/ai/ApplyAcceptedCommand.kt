/*
 * Merges one accepted command into the session status snapshot as an incremental update, with a
 * fresh revision from the observation sequence.
 */
package com.syvitra.oa.ai

/** 写入引擎已接受的命令状态。 */
internal fun AppViewModel.applyAcceptedCommand(
    gen: Long,
    acceptedIdentity: Settings.AuthSnapshot,
    instance: Instance,
    accepted: Command,
) {
    // Drops the result if the session generation or signed-in identity has changed.
    if (gen != generation.session || !settings.isCurrent(acceptedIdentity)) return
    state.value = state.value.withSessionStatusSnapshot(
        instanceId = instance.id,
        items = listOf(accepted),
        revision = statusObservationSequence.incrementAndGet(),
        incremental = true,
    )
}
