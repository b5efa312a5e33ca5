/*
 * Ends a session-list round: clears the loading flags only while gen is still current, then always
 * leaves sessionListGate for gen.
 */
package com.syvitra.oa.ai

/** 会话列表加载结束：本轮仍有效时清除加载标记，并释放会话列表闸门。 */
internal class LoadSessionsFinish(
    private val gen: Long,
    private val viewModel: AppViewModel,
) {
    suspend operator fun invoke() {
        if (gen == viewModel.generation.instance) {
            viewModel.state.value = viewModel.state.value.copy(
                loadingSessions = false,
                listRefreshing = false,
            )
        }
        viewModel.sessionListGate.leave(gen)
    }
}
