/*
 * Runs one round of session-list loading for an instance. It marks the list as loading, starts a
 * workspace check alongside, and streams pages from the engine into state. It then publishes the
 * full sorted list, or records the error and registers a retry. After the first loading mark, each
 * state write first checks that gen still equals generation.instance and that identity is current,
 * so a superseded round or changed authorization leaves state alone. cached carries the latest
 * accepted page from the page callback to the workspace coroutine, and that coroutine may clear
 * refreshFlag.
 */
package com.syvitra.oa.ai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/** Reads the instance workspace for this round; true once it is verified, so the round may refresh in place. */
internal suspend fun AppViewModel.tryApplyRecovery(instance: Instance, gen: Long): Boolean {
    // A BooleanRef starts false, so the result stays false unless workspaceJob sets element.
    val verified = Ref.BooleanRef()
    // pages begins as an empty list so the callee receives a non-null element; its contents are
    // not read here.
    val pages = Ref.ObjectRef<List<Session>>().apply { element = emptyList() }
    workspaceJob(false, this, settings.snapshot(), instance, gen, verified, pages, generation.session)
    return verified.element
}

/** 某一轮会话列表请求：版本号、授权快照与所属实例。 */
internal class LoadSessionsAction(
    private val refreshOnly: Boolean,
    private val viewModel: AppViewModel,
    private val identity: Settings.AuthSnapshot,
    private val gen: Long,
    private val instance: Instance,
    private val selection: Long,
    private val previousList: List<Session>,
) {
    /**
     * invoke suspends until the fetch result is handled, but the notice coroutine launched in
     * scope is not awaited.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // A refresh needs a known workspace, so refreshOnly with a blank workspace starts as a
        // full load.
        var refreshFlag = refreshOnly && viewModel.state.value.workspace.isNotBlank()
        var cached: List<Session> = emptyList()
        // This update is not guarded, so even a round that returns early on a stale identity below
        // has already reset completeness and error.
        viewModel.updateState {
            it.copy(
                loadingSessions = true,
                sessionsComplete = false,
                sessionListStatusError = "",
            )
        }
        // Reads cached only once, after the workspace check, so it sees whatever page the callback
        // accepted by then.
        val workspaceJob = scope.launch {
            val fresh = viewModel.tryApplyRecovery(instance, gen)
            if (gen != viewModel.generation.instance || !viewModel.settings.isCurrent(identity)) return@launch
            // An unverified workspace turns the round into a full load: later callback pages skip
            // the refresh update, the catalog is not written, and the empty notice may appear.
            if (!fresh) refreshFlag = false
            val bootstrap = cached
            // Example: a verified refresh with a cached 20-item page while state holds no sessions
            // shows those 20 with the saved selection; sessions already in state are kept.
            if (refreshFlag && bootstrap.isNotEmpty()) {
                viewModel.updateState {
                    if (gen == viewModel.generation.instance && it.sessions.isEmpty()) {
                        it.copy(
                            sessions = bootstrap,
                            activeSessionId = selection,
                            loadingSessions = false,
                            listRefreshing = refreshOnly,
                        )
                    } else {
                        it
                    }
                }
            }
        }
        // Joins the workspace coroutine so refreshFlag is final, then shows a notice when a full
        // load leaves state empty; the wording depends on whether the round began with a previous
        // list.
        scope.launch {
            workspaceJob.join()
            if (gen != viewModel.generation.instance || !viewModel.settings.isCurrent(identity)) return@launch
            if (!refreshFlag && viewModel.state.value.sessions.isEmpty()) {
                viewModel.updateState {
                    if (gen == viewModel.generation.instance && it.sessions.isEmpty()) it.copy(
                        notice = if (previousList.isEmpty()) "暂无会话" else "旧会话已清空",
                        sessionListStatusError = "",
                    )
                    else it
                }
            }
        }
        // The launched coroutines check identity themselves, so their state updates are skipped
        // after this early return.
        if (!viewModel.settings.isCurrent(identity)) {
            viewModel.expireListIdentity(identity, gen)
            return
        }
        runCatching {
            runInterruptible {
                // Each page from the callback is parsed and sorted by updatedAt, newest first,
                // before any state update.
                viewModel.api.engineSessions(instance.id, instance.sessionListPageSize, true) { page, totalSupported ->
                    val rankedPage = (0 until page.length())
                        .map { Session.from(page.getJSONObject(it)) }
                        .sortedByDescending { it.updatedAt }
                    // runBlocking holds the fetching thread until the Main update finishes, so
                    // cached and state reflect this page before the callback returns.
                    runBlocking(Dispatchers.Main) {
                        if (gen != viewModel.generation.instance || !viewModel.settings.isCurrent(identity)) return@runBlocking
                        cached = rankedPage
                        if (refreshFlag) viewModel.updateState {
                            if (gen == viewModel.generation.instance) it.copy(
                                sessions = rankedPage,
                                loadingSessions = false,
                            ) else {
                                it
                            }
                        }
                    }
                    // 刷新时，或首次加载且此前没有会话时，先展示已到达的这一页。
                    if (refreshOnly || !totalSupported && previousList.isEmpty()) {
                        // && binds before ||, so refreshOnly alone suffices; otherwise the total
                        // must be unsupported and previousList empty. listRefreshing stays true
                        // until the final list arrives.
                        runBlocking(Dispatchers.Main) {
                            if (gen != viewModel.generation.instance || !viewModel.settings.isCurrent(identity)) return@runBlocking
                            viewModel.updateState {
                                if (gen == viewModel.generation.instance) it.copy(
                                    sessions = rankedPage,
                                    activeSessionId = selection,
                                    loadingSessions = false,
                                    listRefreshing = true,
                                    sessionListStatusError = "",
                                ) else it
                            }
                        }
                    }
                }
            }
        }.onSuccess { sessionPage ->
            workspaceJob.join()
            // workspaceJob was joined just above, so refreshFlag is final here; a round superseded
            // meanwhile drops the result.
            if (gen != viewModel.generation.instance) {
                return
            }
            val list = (0 until sessionPage.length())
                .map { Session.from(sessionPage.getJSONObject(it)) }
                .sortedByDescending { it.updatedAt }
            viewModel.settings.getEntrySession(instance.id)
            // Only a pending notification target whose first element equals this instance's id is
            // considered.
            val pendingTarget = viewModel.notificationTarget
                ?.takeIf { it.first == instance.id }
            withContext(Dispatchers.Main) {
                if (gen != viewModel.generation.instance) return@withContext
                if (!viewModel.settings.isCurrent(identity)) {
                    return@withContext
                }
                viewModel.updateState {
                    if (gen == viewModel.generation.instance) it.copy(
                        sessions = list,
                        sessionsComplete = true,
                        activeSessionId = selection,
                        loadingSessions = false,
                        listRefreshing = false,
                        sessionListStatusError = "",
                    ) else it
                }
                // On a full load, a target session missing from the list is reset to an empty id
                // while the instance is kept.
                pendingTarget?.let { target ->
                    if (!refreshFlag && list.none { it.id == target.second }) {
                        viewModel.notificationTarget = instance.id to ""
                    }
                }
            }
            if (gen != viewModel.generation.instance || !viewModel.settings.isCurrent(identity)) return
            // Only a verified refresh stores the raw result in catalogCache; a write failure is
            // swallowed and does not affect the list shown.
            if (refreshFlag) runCatching {
                viewModel.catalogCache.write(
                    viewModel.dataScope(identity), instance.id, "catalog", sessionPage, ""
                )
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // Cancellation was rethrown just above so it propagates; when expireListIdentity
            // returns true the round stops here.
            if (viewModel.expireListIdentity(identity, gen)) return
            if (gen != viewModel.generation.instance || !viewModel.settings.isCurrent(identity)) {
                return
            }
            // The check repeats inside the update. Errors that ReadRetryPolicy.transient accepts
            // show no text; others show the message or a fixed fallback.
            viewModel.updateState {
                if (gen != viewModel.generation.instance || !viewModel.settings.isCurrent(identity)) return@updateState it
                it.copy(
                    loadingSessions = false,
                    listRefreshing = false,
                    sessionListStatusError = if (ReadRetryPolicy.transient(throwable)) "" else throwable.message ?: "读取会话失败",
                )
            }
            // 失败后登记重试，由 recoverRead 重新载入会话列表。
            viewModel.recoverRead(
                lane = "sessions",
                token = gen.toString(),
                error = throwable,
                eligible = { gen == viewModel.generation.instance && viewModel.settings.isCurrent(identity) },
            ) { viewModel.loadSessions(refreshOnly = true) }
        }
    }
}
