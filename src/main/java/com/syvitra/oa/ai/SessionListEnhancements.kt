package com.syvitra.oa.ai

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SessionListEnhancements(context: Context, private val identity: Settings.AuthSnapshot, val instanceId: Int?, private val scope: CoroutineScope) {
    private val settings = Settings(context)
    private val api = Api(settings)
    /**
     * The key joins site, key and instanceId, so each account and instance has its own stored
     * groups; readStore uses the same key.
     */
    internal val store = SessionGroupStore(context, "${identity.site}|${identity.key}|$instanceId", instanceId)
    val readStore = CompletionReadStore(context, "${identity.site}|${identity.key}|$instanceId")
    var groups by mutableStateOf(SessionGroups()); private set
    var selectedView by mutableStateOf(SessionView.ACTIVE); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    var notice by mutableStateOf(""); private set
    /** The session being dragged to another group, or null. */
    var dragState by mutableStateOf<String?>(null)
    var multiSelectMode by mutableStateOf(false)
    // Bumped on every operation so a refresh that finishes after a newer one is discarded.
    private var operationEpoch = 0L
    fun matches(snapshot: Settings.AuthSnapshot) = identity == snapshot
    fun selectView(next: SessionView) { selectedView = next }
    suspend fun refresh(): Boolean {
        // Refuses to start while a write is running or after the login changed, returning false.
        if (busy || !settings.isCurrent(identity)) return false
        val epoch = operationEpoch + 1L; operationEpoch = epoch
        val result = withContext(Dispatchers.IO) { runCatching { store.load() } }
        // Checked again after the load: if save or setTodo started in the meantime (busy set or
        // epoch bumped), the loaded groups are stale and are dropped.
        if (!settings.isCurrent(identity) || busy || epoch != operationEpoch) return false
        busy = true; error = ""
        result.onSuccess { groups = it }
        if (result.exceptionOrNull() != null) error = "分组同步失败，网络恢复后重试"
        busy = false
        return result.isSuccess
    }
    fun save(transform: (SessionGroups) -> SessionGroups) {
        if (busy) return
        // A throwing transform leaves groups unchanged and shows its message, or an empty string
        // if it has none.
        val next = runCatching { transform(groups) }.getOrElse { error = it.message ?: ""; return }
        operationEpoch += 1L
        // Groups show the new value at once; the stored result replaces it on success, and on
        // failure a reload from the store replaces it, while a failed reload keeps the new value.
        groups = next; busy = true; error = ""
        scope.launch {
            val saved = withContext(Dispatchers.IO) { runCatching { store.save(next) } }
            if (saved.isSuccess) { groups = saved.getOrThrow(); notice = "" }
            saved.exceptionOrNull()?.let {
                error = it.message ?: "列表偏好保存结果待核验，正在重新读取"
                val reloaded = withContext(Dispatchers.IO) { runCatching { store.load() } }
                if (reloaded.isSuccess) groups = reloaded.getOrThrow()
            }
            busy = false
        }
    }
    fun setTodo(sessionId: String, todo: Boolean) {
        if (instanceId == null) return
        if (busy || !settings.isCurrent(identity)) return
        operationEpoch += 1L
        busy = true; error = ""
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { store.setTodo(sessionId, todo) }
            }
            // If the login changed during the write, the result is dropped and only busy is
            // cleared.
            if (!settings.isCurrent(identity)) {
                busy = false
                return@launch
            }
            result.onSuccess { groups = it; notice = "" }
            result.exceptionOrNull()?.let {
                error = "待办标记结果待核对，正在只读同步；请勿重复操作"
                val reloaded = withContext(Dispatchers.IO) {
                    runCatching { store.load() }
                }
                // The error is cleared only when the reload succeeded for the same login.
                if (settings.isCurrent(identity) && reloaded.isSuccess) {
                    groups = reloaded.getOrThrow()
                    error = ""
                }
            }
            busy = false
        }
    }
    /**
     * These four calls do not save; each overwrites pendingSave, so only the latest unconsumed
     * action remains.
     */
    fun togglePin(sessionId: String, groupId: String) { pendingSave = { groups -> groups.togglePin(sessionId, groupId) } }
    fun moveToGroup(rootSessionId: String, groupId: String) { pendingSave = { groups -> groups.move(rootSessionId, groupId) } }
    fun archive(sessionId: String) { pendingSave = { groups -> groups.archive(sessionId) } }
    fun restore(sessionId: String) { pendingSave = { groups -> groups.restore(sessionId) } }

    var pendingSave: ((SessionGroups) -> SessionGroups)? = null; private set
    /**
     * Returns the queued transform and clears it, so each action is handed out only once.
     */
    fun consumePendingSave(): ((SessionGroups) -> SessionGroups)? {
        val action = pendingSave
        pendingSave = null
        return action
    }

    fun workSessionId(sessionId: String): Long = groups.workSessionId(sessionId)
    fun isPinned(sessionId: String): Boolean = groups.isPinned(sessionId)
    fun archivedAt(sessionId: String): Long = groups.archivedAt(sessionId)
    fun applyCompletionSnapshot(commands: List<Command>): Map<String, Long> {
        val snapshot = CompletionSnapshot.of(commands)
        // Every entry is reported to readStore, and the map is returned for isUnread and markRead.
        snapshot.forEach { (sessionId, completed) -> readStore.observeCompletion(sessionId, completed) }
        return snapshot
    }
    /**
     * A session missing from the snapshot is checked with a completion time of 0.
     */
    fun isUnread(sessionId: String, snapshot: Map<String, Long>): Boolean =
        readStore.isUnread(sessionId, snapshot[sessionId] ?: 0L)
    fun markRead(sessionId: String, snapshot: Map<String, Long>) {
        // Only a positive completion time advances the read marker; a missing entry or 0 is
        // skipped.
        snapshot[sessionId]?.takeIf { it > 0L }?.let { readStore.advance(sessionId, it) }
    }
}
