package com.syvitra.oa.ai

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val statusObservationSequence = AtomicLong(0)
    private val commandGate = RefreshGate()
    private val commandRereads = ConcurrentHashMap.newKeySet<Long>()

    // Reads the command queue of the current session (or takes an already observed one),
    // reconciles queue state and send receipts, and schedules a recovery read on failure.
    fun loadCommands(
        observed: JSONArray? = null,
        observedEpoch: Long = queueControlEpoch,
    ) {
        // Incremented before any early return, so every call, including skipped ones, takes a
        // number; it is passed as the status snapshot generation.
        val observation = statusObservationSequence.incrementAndGet()
        val inst = state.value.instance ?: return
        val session = state.value.session ?: return
        val generation = generation.session
        val identity = settings.snapshot()
        // An observed array or read started under an older queue control epoch is dropped, since a
        // queue action has happened since.
        if (observedEpoch != queueControlEpoch) return
        if (!commandGate.enter(generation)) {
            // A load for this generation is already running; re-read once it has finished.
            commandRereads.add(generation)
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = runCatching { observed ?: api.commands(inst.id, session.id, identity) }
                result.onSuccess { commands ->
                    if (generation != this@AppViewModel.generation.session) return@launch
                    val incoming = (0 until commands.length()).map { index -> Command.from(commands.getJSONObject(index)) }
                    // Captured before reconciliation so receipts that leave these phases in this
                    // read can get a readback below.
                    val recoveredSubmittingIds = state.value.sendReceipts
                        .filter { it.phase == "uncertain" || it.phase == "submitting" }
                        .map { it.id }
                        .toSet()
                    // These checks repeat inside the update because the session, identity or epoch
                    // may change while the request runs; while queueBusy is set, the read is
                    // discarded so it cannot overwrite an in-progress queue action.
                    updateState { current ->
                        if (
                            generation != this@AppViewModel.generation.session ||
                            !settings.isCurrent(identity) ||
                            observedEpoch != queueControlEpoch ||
                            current.queueBusy
                        ) {
                            current
                        } else {
                            val withStatus = withSessionStatusSnapshot(
                                current = current,
                                instanceId = inst.id,
                                queue = incoming,
                                generation = observation,
                                sessionId = session.id,
                            )
                            val reconciledReceipts = reconcileSendReceipts(
                                current = current.sendReceipts,
                                commands = incoming,
                            )
                            val queuePaused = incoming.any { it.queued && it.paused }
                            val desired = current.queueTargetPaused
                            // Keep the requested pause target only while some queued command has not reached it.
                            val retainedTarget = desired?.takeIf { target ->
                                incoming.any { it.queued && it.paused != target }
                            }
                            withStatus.copy(
                                queue = incoming,
                                queuePaused = queuePaused,
                                queueTargetPaused = retainedTarget,
                                queueError = "",
                                sendReceipts = reconciledReceipts,
                            )
                        }
                    }
                    // The checks are repeated because the update may have kept the old state;
                    // receipts are then cached and read back only for the still-current session
                    // and identity.
                    if (generation != this@AppViewModel.generation.session || !settings.isCurrent(identity)) return@launch
                    receiptCache[receiptKey(inst.id, session.id)] = state.value.sendReceipts
                    state.value.sendReceipts
                        .filter { it.id in recoveredSubmittingIds && it.phase !in setOf("uncertain", "submitting") }
                        .forEach { receipt ->
                            acceptSendReadback(
                                inst.id,
                                session.id,
                                receipt,
                                generation,
                                identity,
                            )
                        }
                    readRecovery.succeeded("commands", generation.toString())
                    confirmStopIfIdle()
                    NativeNotifications.observeOwned(
                        getApplication<Application>(),
                        inst.id,
                        session.id,
                        session.title,
                        incoming,
                        identity,
                    )
                }
                result.onFailure { error ->
                    recoverRead(
                        "commands",
                        generation.toString(),
                        error,
                        { generation == this@AppViewModel.generation.session && settings.isCurrent(identity) },
                    ) { loadCommands() }
                    updateState { current ->
                        if (
                            generation != this@AppViewModel.generation.session ||
                            !settings.isCurrent(identity) ||
                            observedEpoch != queueControlEpoch ||
                            current.queueBusy
                        ) {
                            current
                        } else {
                            current.copy(
                                queueError = "\u961f\u5217\u72b6\u6001\u6682\u672a\u540c\u6b65\uff0c\u4fdd\u7559\u4e0a\u6b21\u72b6\u6001\uff1b\u7f51\u7edc\u6062\u590d\u540e\u81ea\u52a8\u8bfb\u53d6\uff0c\u4e0d\u4f1a\u6062\u590d\u6216\u91cd\u53d1\u961f\u5217\u3002",
                            )
                        }
                    }
                }
            } finally {
                // Released in finally so a failed or cancelled load cannot block later loads for
                // this generation.
                commandGate.leave(generation)
                // remove() is true only if a load was turned away while this one ran, so any
                // number of such loads become a single re-read.
                if (commandRereads.remove(generation) &&
                    generation == this@AppViewModel.generation.session &&
                    settings.isCurrent(identity)
                ) {
                    withContext(Dispatchers.Main) {
                        // Checked again because the generation or identity may change before the
                        // main-thread block runs.
                        if (generation == this@AppViewModel.generation.session && settings.isCurrent(identity)) {
                            loadCommands()
                        }
                    }
                }
            }
        }
    }
}
