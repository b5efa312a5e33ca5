/*
 * Applies one polled instance payload to the view-model state, but only while the session
 * generation and auth identity still match. It swaps the matching entry into the instance list,
 * records the command snapshot at the observation revision, then either merges the live stream for
 * the selected session or clears it.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

internal fun AppViewModel.applyPolledInstance(
    gen: Long,
    identity: Settings.AuthSnapshot,
    merged: JSONObject,
    source: Int?,
    observation: Long,
    selected: String?
) {
    if (gen != generation.session || !settings.isCurrent(identity)) return
    val obj = merged.getJSONObject("instance")
    val newInstance = Instance.from(obj)
    val id = newInstance.id
    check(source != null && id == source)
    // A poll observed before the recorded session-list revision is dropped, so a slow response
    // cannot overwrite a newer snapshot.
    if (observation < state.value.sessionListStatusRevision) return
    val cmds = merged.getJSONArray("commands")
    val list = (0 until cmds.length()).map { Command.from(cmds.getJSONObject(it)) }
    var next = state.value.withSessionStatusSnapshot(
        newInstance.id,
        list,
        observation
    )
    next = next.copy(instances = state.value.instances.map {
        if (source != null && it.id == source) newInstance else it
    })
    if (selected != null) {
        val liveText = merged.optJSONObject("live_text")
        next = next.copy(
            liveStream = LiveStream.merge(state.value.liveStream, liveText, selected)
        )
    } else {
        next = next.copy(liveStream = null)
    }
    val ext = merged.optJSONObject("external_sync")
    next = next.copy(instance = newInstance, externalExecution = ext?.optJSONObject("execution"))
    state.value = next
}
