/*
 * Loads the selected session's commands from a merged payload, skipping it if the generation,
 * identity, selected session or instance changed since the request began.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

internal fun AppViewModel.applySelectedCommands(
    gen: Long,
    identity: Settings.AuthSnapshot,
    selected: String?,
    source: Int?,
    merged: JSONObject,
    queueEpoch: Long
) {
    if (gen != generation.session || !settings.isCurrent(identity) ||
        state.value.session?.id != selected ||
        state.value.instance?.id != source
    ) return
    loadCommands(merged.getJSONArray("selected_commands"), queueEpoch)
}
