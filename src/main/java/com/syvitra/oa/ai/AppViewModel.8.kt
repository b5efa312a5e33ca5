package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = Settings(application)
    private val api = Api()
    private lateinit var state: MutableState<AppState>
    private lateinit var generation: SessionSync.Generation
    private lateinit var rawMessages: List<JSONObject>
    private lateinit var transcriptCache: LocalHistoryCache
    private var messageCursor: String? = null
    private var expandedHistory = false

    /**
     * Reloads the current session's history from the engine and merges it with the rows already
     * held. It returns without changes when no instance or session is selected, or when the
     * session generation moves on mid-load.
     */
    private suspend fun loadHistoryUnlocked(first: Boolean) {
        val instance = state.value.instance ?: return
        val session = state.value.session ?: return
        val launchGeneration = generation.session
        val instanceId = instance.id
        val sessionId = session.id
        // One credential snapshot serves every page request and the cache scope, so a settings
        // change during the walk cannot mix scopes.
        val authSnapshot = settings.snapshot()
        val completedAtStart = completionHistorySnapshot(state.value, sessionId)
        val completedAt = completedAtStart[sessionId] ?: 0L
        val cursorAtStart = messageCursor
        updateState {
            it.copy(loading = true)
        }
        // A newer session switch supersedes this load, so its results are dropped.
        if (launchGeneration != generation.session) return

        // A recent-window first load is served by a single page.
        val recentFirstLoad = (first || rawMessages.isEmpty()) && instance.recentWindowSupported
        // Blank ids are left out so rows without an id never count as overlap.
        val existingIds = rawMessages.map { (it.optJSONObject("info") ?: it).optString("id") }
            .filter { it.isNotBlank() }.toSet()
        val seenIds = LinkedHashSet<String>()
        val pending = ArrayList<JSONObject>()
        var cursor: String? = null
        val seenCursors = LinkedHashSet<String>()
        var scannedPages = 0
        var reachedExisting = false
        var existingUserCount = 0
        var fetchError: Throwable? = null
        // A full walk reads at most 24 pages of 50 rows, so up to 1200 rows.
        val pageLimit = if (recentFirstLoad) 1 else 24

        // Walk the engine's descending history page by page until it overlaps the transcript
        // already on screen, the cursor runs out, or the page limit is reached.
        while (scannedPages < pageLimit) {
            val currentCursor = cursor.orEmpty()
            // A missing cursor is keyed as an empty string. A cursor seen before ends the walk, so
            // a server repeating a cursor cannot loop forever.
            if (!seenCursors.add(currentCursor)) break
            val pageResult = runCatching {
                runInterruptible {
                    HistoryPage.from(
                        api.engineMessages(instanceId, sessionId, 50, cursor, recentFirstLoad, authSnapshot),
                    )
                }
            }
            // Cancellation is rethrown rather than recorded as a fetch error.
            pageResult.exceptionOrNull()?.let { error ->
                if (error is CancellationException) throw error
            }
            if (pageResult.isFailure) {
                fetchError = pageResult.exceptionOrNull()
                break
            }
            val page = pageResult.getOrThrow()
            if (launchGeneration != generation.session) return
            val activeInstance = state.value.instance
            if (activeInstance?.id != instanceId) return
            val activeSession = state.value.session
            if (activeSession?.id != sessionId) return

            for (i in 0 until page.rows.length()) {
                val row = page.rows.optJSONObject(i) ?: continue
                val info = row.optJSONObject("info") ?: row
                val id = info.optString("id")
                // Rows repeated across pages are skipped. Rows without an id are always kept.
                if (id.isNotBlank() && !seenIds.add(id)) continue
                if (id in existingIds) reachedExisting = true
                // A user turn is read from the type, falling back to the role.
                if (info.optString("type").ifBlank { info.optString("role") } == "user") existingUserCount += 1
                pending.add(row)
            }
            cursor = page.nextCursor.takeIf { it.isNotBlank() }
            // An empty screen gets the rows gathered so far, oldest first, while later pages are
            // still loading.
            if (first && state.value.messages.isEmpty()) {
                val pagePending = if (expandedHistory) pending.asReversed()
                else RecentConversation.trim(pending.asReversed()).rows
                val pageHistory = MessageProjector.project(JSONArray(pagePending))
                withContext(Dispatchers.Main) {
                    if (!isCurrentHistoryRequest(launchGeneration, instanceId, sessionId)) return@withContext
                    showFirstPage(launchGeneration, instanceId, sessionId, pageHistory, first)
                }
            }
            scannedPages += 1
            // Stop once the cursor ends, the walk reaches rows already shown, or a cold start
            // has collected enough user turns.
            if (cursor == null || reachedExisting || (existingIds.isEmpty() && existingUserCount >= 12)) break
        }

        if (launchGeneration != generation.session) return
        if (fetchError != null) {
            // Only 403 and 404 drop the cached transcript and mark the session disconnected. Other
            // failures keep the cache and set connected to true.
            val rejected = (fetchError as? OaException)?.status in setOf(403, 404)
            if (rejected) transcriptCache.remove(dataScope(authSnapshot), instanceId, sessionId)
            withContext(Dispatchers.Main) {
                if (launchGeneration != generation.session) return@withContext
                if (state.value.session?.id != sessionId) return@withContext
                updateState {
                    it.copy(loading = false, connected = !rejected)
                }
            }
            return
        }

        fun id(row: JSONObject): String = (row.optJSONObject("info") ?: row).optString("id")

        // Descending pages become oldest-first order.
        val newestFirst = pending.asReversed().toList()
        // A first load rebuilds from the fetched rows alone, ignoring the rows already held.
        val existingSequence = if (first) emptyList() else rawMessages
        val pendingCursor = cursorAtStart.orEmpty()
        val joinedCursor = pendingCursor
        val (mergedIds, nextCursor) = SessionSync.mergeHistory(
            existingSequence.map(::id),
            joinedCursor,
            newestFirst.map(::id),
            cursor.orEmpty(),
        )
        // When an id appears in both lists, the fetched row wins because it comes later.
        val rowsById = (existingSequence + newestFirst).associateBy(::id)
        // An expanded conversation keeps every merged row; otherwise only the recent window is kept.
        val historyWindow = if (expandedHistory) RecentConversation.Window(mergedIds.mapNotNull(rowsById::get), false)
        else RecentConversation.trim(mergedIds.mapNotNull(rowsById::get))
        val orderedHistory = historyWindow.rows
        // Rows are compared by their JSON text, position by position. The current projection is
        // reused only when nothing changed and a sync has already happened.
        val sourceChanged = existingSequence.size != orderedHistory.size ||
            existingSequence.indices.any { index ->
                existingSequence[index].toString() != orderedHistory[index].toString()
            }
        val projected = if (sourceChanged || state.value.lastSyncedAt <= 0L) {
            MessageProjector.project(JSONArray(orderedHistory))
        } else {
            state.value.messages
        }
        withContext(Dispatchers.Main) {
            applyHistory(
                launchGeneration,
                orderedHistory,
                historyWindow,
                nextCursor,
                projected,
                completedAt,
                completedAtStart,
                instanceId,
                sessionId,
            )
        }
        // The cache is written only after the history has been applied on the main thread.
        if (sourceChanged && generation.session == launchGeneration) {
            // messageCursor is read here, after applyHistory has run.
            persistHistory(authSnapshot, instanceId, sessionId, orderedHistory, messageCursor)
        }
    }

    fun loadOlder() {
        loadOlderForPosition()
    }

}
