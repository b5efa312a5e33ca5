/*
 * Loads the instance's attention list and stores the parsed session ids in state.
 */
package com.syvitra.oa.ai

import org.json.JSONArray

suspend fun attentionLoad(gen: Long, viewModel: AppViewModel, identity: Settings.AuthSnapshot, instance: Instance) {
    val result = runCatching<JSONArray> { viewModel.api.attention(instance.id) }
    // This check runs after the call returns, so a reply that outlives an instance switch or an
    // identity change is dropped. A failed call keeps the old set.
    if (gen != viewModel.generation.instance || !viewModel.settings.isCurrent(identity)) return
    if (result.isSuccess) viewModel.updateState { it.copy(attentionSessionIds = AttentionSet.parse(result.getOrThrow())) }
}
