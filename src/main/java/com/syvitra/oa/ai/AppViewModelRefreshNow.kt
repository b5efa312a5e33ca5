/*
 * Starts a refresh of commands, history and artifacts, but only while the session generation still
 * matches.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 立即刷新：并行重新加载命令；聊天可见时重新加载历史；没有正在运行的命令时再加载产物。
 */
internal suspend fun AppViewModel.runRefreshNow(gen: Long, scope: CoroutineScope) {
    if (gen != generation.session) return
    scope.launch { loadCommands() }
    if (chatVisible) loadHistory(false)
    // The launched loadCommands may not have finished yet, so this check can still see the
    // previous command list.
    if (state.value.commands.none { it.running }) loadArtifacts()
}
