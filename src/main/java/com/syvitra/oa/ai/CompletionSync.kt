/*
 * Keeps per-session viewed watermarks in step between a local store and a server. markRead records
 * a viewed id locally at once, and sync reads the server state, posts local viewed ids the server
 * lacks, then merges both sides by per-key maximum. Each result goes to the apply callback. A
 * Compose effect polls the view model's syncs on timers while the lifecycle is at least STARTED.
 */
package com.syvitra.oa.ai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CompletionSync(
  private val settings: Settings,
  private val identity: Settings.AuthSnapshot,
  val instance: Int,
  private val legacy: CompletionReadStore,
  private val request: (String, JSONObject?) -> JSONObject,
  private val pending: () -> List<String>, private val apply: (CompletionState, String) -> Unit
) {
  /**
   * queued holds viewed ids the server has not yet confirmed; busy keeps a second sync from
   * starting while one awaits a request.
   */
  private var queued = emptyMap<String, Long>(); private var busy = false
  private var last = CompletionState(viewed = legacy.snapshot())
  fun current(): Boolean = settings.isCurrent(identity)
  fun matches(snapshot: Settings.AuthSnapshot, id: Int) = instance == id && snapshot == identity
  /**
   * Ignored for a stale identity or a non-positive id; otherwise the watermark only rises, so
   * queued {s:7} after markRead(s, 4) stays {s:7}.
   */
  fun markRead(session: String, id: Long) {
    if (!current() || id <= 0) return
    queued = mergeCompletionWatermarks(queued, mapOf(session to id)); legacy.advance(session, id)
    last = last.copy(viewed = mergeCompletionWatermarks(last.viewed, mapOf(session to id))); apply(last, "")
  }
  /**
   * current() is checked after each request so that a response arriving after an identity change
   * is dropped; cancellation is rethrown, and other failures resend last with a message.
   */
  suspend fun sync() {
    if (busy || !current()) return; busy = true
    try {
      val first = withContext(Dispatchers.IO) { request("GET", null) }; var state = CompletionState.from(first)
      if (!current()) return
      // Local watermarks the server already counts as completed, and of those the ones it has not yet seen as viewed
      val eligible = mergeCompletionWatermarks(legacy.snapshot(), queued)
        .filter { (key, id) -> id >= 0 && id <= (state.completed[key] ?: -1L) }
      // With local 9, completed 12 and server viewed 5, the id is proposed; with server viewed 9
      // it is not.
      val proposed = eligible.filter { (key, id) -> id > (state.viewed[key] ?: 0L) }
      if (!state.initialized || proposed.isNotEmpty()) {
        // An uninitialized server receives every eligible watermark, not only the new ones; ids go
        // out as strings.
        val viewedPayload = JSONObject(); (if (state.initialized) proposed else eligible).forEach { (k, v) -> viewedPayload.put(k, v.toString()) }
        val body = JSONObject().put("viewed", viewedPayload).put("pending", JSONArray(pending()))
        val second = withContext(Dispatchers.IO) { request("POST", body) }; state = CompletionState.from(second); if (!current()) return
      }
      queued = queued.filter { (key, id) -> id > (state.viewed[key] ?: 0L) }
      state.viewed.forEach { (key, id) -> legacy.advance(key, id) }
      // Merging with last keeps any markRead made while the requests were in flight, and completed
      // never moves back.
      last = state.copy(viewed = mergeCompletionWatermarks(mergeCompletionWatermarks(last.viewed, legacy.snapshot()), mergeCompletionWatermarks(state.viewed, queued)), completed = mergeCompletionWatermarks(last.completed, state.completed))
      apply(last, "")
    } catch (e: CancellationException) { throw e } catch (_: Exception) { if (current()) apply(last, "完成未读同步暂未成功，已保留本机状态；稍后自动重试。") } finally { busy = false }
  }
}

/**
 * Per-key maximum with a missing key read as 0: {a:3} and {a:5, b:2} give {a:5, b:2}.
 */
fun mergeCompletionWatermarks(
    a: Map<String, Long>,
    b: Map<String, Long>,
): Map<String, Long> = (a.keys + b.keys).associateWith { maxOf(a[it] ?: 0L, b[it] ?: 0L) }

/**
 * Completed 4 with viewed 4 counts as read; completed 5 with no viewed entry counts as unread.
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
    // Lets the loops read fresh state without restarting the effect on each change.
    val latestState by rememberUpdatedState(state)
    LaunchedEffect(state.loggedIn, state.instance?.id, lifecycleOwner, syncListStatus) {
        if (!state.loggedIn || state.instance == null) return@LaunchedEffect
        // Both loops are cancelled when the lifecycle drops below STARTED and relaunched when it
        // returns.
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
