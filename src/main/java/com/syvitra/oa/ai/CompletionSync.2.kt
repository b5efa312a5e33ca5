package com.syvitra.oa.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps the higher watermark per session; a key missing from one map counts as 0. Example: {a=3}
 * and {a=5, b=2} give {a=5, b=2}.
 */
fun mergeCompletionWatermarks(
    a: Map<String, Long>,
    b: Map<String, Long>,
): Map<String, Long> = (a.keys + b.keys).associateWith { maxOf(a[it] ?: 0L, b[it] ?: 0L) }

/**
 * Unread only when completion is strictly newer than the last view; a session in neither map
 * compares 0 > 0 and is read.
 */
fun completionUnread(
    session: String,
    completed: Map<String, Long>,
    viewed: Map<String, Long>,
) = (completed[session] ?: 0L) > (viewed[session] ?: 0L)

@Composable
fun CompletionSyncEffect(
    state: AppState,
    vm: AppViewModel,
    syncListStatus: Boolean = false,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val latestState by rememberUpdatedState(state)
    // Restarts only when these keys change; the loops read latestState for newer commands and
    // session ids.
    LaunchedEffect(state.loggedIn, state.instance?.id, lifecycleOwner, syncListStatus) {
        if (!state.loggedIn || state.instance == null) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            launch {
                while (true) {
                    vm.syncCompletionState()
                    delay(5_000)
                }
            }
            if (syncListStatus) launch {
                while (true) {
                    vm.syncSessionListStatus()
                    val active = latestState.instance?.activeSessionIds.orEmpty()
                    // 有活动、运行中或排队的会话时每 2 秒轮询，否则每 5 秒。
                    val active_soon = active.isNotEmpty() || latestState.commandsForSessionList().any { it.runningForList() || it.queued }
                    delay(if (active_soon) 2_000 else 5_000)
                }
            }
        }
    }
}
