/*
 * Applies a fetched session-list status to the view model, dropping it when the app is in the
 * background, chat is visible, or the generation, auth or open instance has changed.
 */
package com.syvitra.oa.ai

internal fun applySessionListStatus(
    model: AppViewModel,
    gen: Long,
    auth: Settings.AuthSnapshot,
    preferred: Instance,
    result: Result<Pair<Instance, List<Command>>>,
    observation: Long
) {
    if (!model.inForeground || model.chatVisible || gen != model.generation.instance ||
        !model.settings.isCurrent(auth) ||
        model.state.value.instance?.id != preferred.id
    ) return
    result.onSuccess { (confirmed, sessions) ->
        if (observation >= model.state.value.sessionListStatusRevision) {
            model.state.value = model.state.value.withSessionStatusSnapshot(preferred.id, sessions, observation)
                .copy(instance = confirmed, instances = model.state.value.instances.map {
                    if (it.id == confirmed.id) confirmed else it
                })
        }
    }.onFailure {
        model.state.value = model.state.value.copy(
            sessionListStatusError = "会话状态同步暂未成功，已保留上次状态。"
        )
    }
}
