/*
 * Runs one polling round. When the open instance supports it, the round fetches that instance's
 * work state; otherwise it fetches the instance list. Results are applied on the main thread, and
 * then the selected session's commands are refreshed. Each stage rechecks the session generation
 * and auth snapshot, so a superseded round applies nothing further. When the session group stops
 * being active, the round opens a settle window, resets the artifact timestamp and launches at
 * most one session refresh through the shared job reference.
 */
package com.syvitra.oa.ai

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.pollRound(
    model: AppViewModel,
    syncSource: Int?,
    gen: Long,
    wasActive: Boolean,
    settleUntil: AtomicLong,
    artifactAt: AtomicLong,
    sessionRefresh: Ref.ObjectRef<Job?>
) {
    // Taken before any request and passed on, so the apply step can order this observation against
    // others.
    val stateSync = model.statusObservationSequence.incrementAndGet()
    val auth = model.settings.snapshot()
    val sid = model.state.value.session?.id
    val ctlEpoch = model.queueControlEpoch
    val currentInstance = model.state.value.instance
    val fast = if (syncSource != null && currentInstance?.workStateSupported == true) {
        runCatching {
            model.api.workState(syncSource, sid, auth).also {
                // These reads throw on a missing key or a session mismatch, and runCatching turns
                // that into null so the round falls back to slower paths.
                it.getJSONObject("instance")
                it.getJSONArray("commands")
                sid?.let { expected -> check(it.getString("session_id") == expected) }
                if (sid != null) it.getJSONArray("selected_commands")
            }
        }.getOrNull()
    } else null
    if (gen != model.generation.session || !model.settings.isCurrent(auth)) return
    fast?.let { response ->
        withContext(Dispatchers.Main) { model.applyPolledInstance(gen, auth, response, syncSource, stateSync, sid) }
    }
    // The instance may have changed while the work state was applied, so read it again.
    val list = if (model.state.value.instance?.workStateSupported == true) null
    else runCatching { model.api.instances() }.getOrNull()
    if (list != null) {
        val instances = (0 until list.length()).map { Instance.from(list.getJSONObject(it)) }
        withContext(Dispatchers.Main) { applyInstanceList(gen, model, syncSource, instances) }
    }
    if (gen != model.generation.session) return
    val terminal = wasActive && !model.state.value.currentSessionGroupActive()
    if (terminal) {
        // Settle window ends 6000 ms from now, for example at 7000 when now is 1000.
        settleUntil.set(System.currentTimeMillis() + 6000)
        artifactAt.set(0L)
    }
    if (fast != null && sid != null) {
        withContext(Dispatchers.Main) {
            model.applySelectedCommands(gen, auth, sid, syncSource, fast, ctlEpoch)
        }
    } else if (sid != null) {
        withContext(Dispatchers.Main) {
            model.reloadSelectedCommands(gen, auth, sid, syncSource, ctlEpoch)
        }
    }
    // Launches a refresh only when no earlier one is still running.
    if (terminal && sessionRefresh.element?.isActive != true) {
        sessionRefresh.element = launch { model.refreshSessions(gen) }
    }
}

/** Applies a polled instance list: the list itself and the fresh row of the polled open instance. */
private fun applyInstanceList(gen: Long, model: AppViewModel, syncSource: Int?, instances: List<Instance>) {
    if (gen != model.generation.session) return
    val current = model.state.value
    // The fresh row is used only when the open instance is the polled one; otherwise the current
    // instance is kept.
    val fresh = instances.firstOrNull { it.id == syncSource }.takeIf { current.instance?.id == syncSource }
    model.state.value = current.copy(instances = instances, instance = fresh ?: current.instance)
}
