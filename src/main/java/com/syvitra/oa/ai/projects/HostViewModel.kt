/*
 * Shows the Host server list for the signed-in unified identity: it obtains and checks a session
 * grant, polls the list and sends "check" or "metadata" operations. setActive starts or stops
 * everything by bumping generation, cancelling jobs, reloading saved pending operations and the
 * cached grant, then calling refresh and scheduling one every 30 seconds. refresh exchanges or
 * verifies the grant, loads servers, then reads backup plans in a separate job for admins. After
 * each wait it checks active, generation and identity, and drops results that are out of date.
 * operate saves each operation through operationStore before sending and publishes its outcome,
 * and serverRevision keeps a newer reply from being overwritten by an older list fetch.
 */
package com.syvitra.oa.ai.projects

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvitra.oa.ai.DirectAiLogin
import com.syvitra.oa.ai.OaException
import com.syvitra.oa.ai.ReadRecoveryScheduler
import com.syvitra.oa.ai.ReadRetryPolicy
import com.syvitra.oa.ai.Settings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONObject

class HostViewModel @JvmOverloads constructor(
    app: Application,
    private val client: HostClient = HostClient(),
    private val operations: HostOperationsClient = HostOperationsClient(),
) : AndroidViewModel(app) {
    private val settings = Settings(app)
    private val store = HostStore(app)
    /**
     * Every writer replaces the whole HostState with a copy. The coroutines that read and then
     * write it all run on viewModelScope's main dispatcher, so they do not interleave mid-update.
     */
    val state = mutableStateOf(HostState())
    /**
     * A null grant means the next refresh must run an SSO exchange first, and the UI shows
     * connecting until it finishes.
     */
    private var grant: HostGrant? = null
    private var job: Job? = null
    private var periodic: Job? = null
    private var backupJob: Job? = null
    /**
     * Set when refresh is called while a refresh job is still active. The job's finally block
     * consumes it.
     */
    private var refreshPending = false
    /**
     * Holds the elapsedRealtime of the last renewal request. 0 means no renewal has been sent yet.
     */
    private var humanAt = 0L
    internal val operationStore = HostOperationStore(app)
    /**
     * Keyed by server id. operate refuses a server while its entry is active, so each server has
     * at most one running operation.
     */
    internal val operationJobs = mutableMapOf<String, Job>()
    private var active = false
    /**
     * Set after a 401, a 403 or an sso_confirmation error. It blocks refresh and the periodic loop
     * until setActive clears it.
     */
    private var denied = false
    /**
     * Allows one automatic re-exchange after a 401. It is reset only when going from inactive to
     * active, not on a same-state reset.
     */
    private var reauthenticated = false
    /**
     * Forces the cached grant to be verified once after each activation, before any servers are
     * loaded.
     */
    private var verifyOnRefresh = true
    private val recovery = ReadRecoveryScheduler(viewModelScope, { recovering ->
        state.value = state.value.copy(
            notice = if (recovering) "连接暂时中断，正在自动恢复；已有数据保留。" else "",
        )
    })
    /**
     * Each coroutine captures this value and discards its results if setActive has bumped it
     * since.
     */
    internal var generation = 0L
    /**
     * Bumped whenever an operation reply carries an updated server. refresh compares it with the
     * value it saw at start.
     */
    internal var serverRevision = 0L
    private var activeIdentity: DirectAiLogin.Identity? = null

    /**
     * A changed cookie with the same uid also counts as a different owner. A missing current
     * identity gives false.
     */
    private fun same(owner: DirectAiLogin.Identity) = settings.unifiedIdentity?.let {
        it.uid == owner.uid && it.cookie == owner.cookie
    } == true

    /**
     * If already active with the same identity and not denied, this only refreshes and keeps all
     * state. Deactivating when already inactive does nothing. Any other call resets everything;
     * for example, a second setActive(true) after the cookie changed bumps generation and verifies
     * the grant again.
     */
    fun setActive(value: Boolean) {
        if (!value && !active) {
            return
        }
        if (value && active) {
            val owner = activeIdentity
            if (owner != null && same(owner) && !denied) {
                refresh()
                return
            }
        }
        activeIdentity = settings.unifiedIdentity
        val wasActive = active
        active = value
        generation++
        job?.cancel()
        job = null
        refreshPending = false
        periodic?.cancel()
        backupJob?.cancel()
        // A cancelled refresh job returns without clearing these flags, because its generation no
        // longer matches, so they are cleared here.
        state.value = state.value.copy(loading = false, connecting = false)
        if (!value) {
            recovery.pause()
            return
        }
        if (!wasActive) {
            reauthenticated = false
        }
        denied = false
        verifyOnRefresh = true
        val idt = settings.unifiedIdentity
        if (idt == null) {
            grant = null
            state.value = HostState(needsLogin = true)
            return
        }
        // The state is wiped only for a different account, so reactivating the same account keeps
        // its servers on screen.
        if (state.value.subject != idt.uid.toString()) {
            state.value = HostState(subject = idt.uid.toString())
        }
        // If loading fails, pendingOperations becomes empty and operationProtectionError is set,
        // which makes operate refuse every write.
        val loadedOperations = runCatching { operationStore.load(idt.uid.toString()) }
        // Entries that are in memory but not in the saved map are dropped. For an id whose job is
        // still active, the in-memory entry replaces the saved one.
        val current = state.value
        // 仍在执行的操作保留内存中的记录，不被读回的持久化记录覆盖。
        state.value = current.copy(
            pendingOperations = loadedOperations.getOrDefault(emptyMap()).mapValues { (id, pending) ->
                current.pendingOperations[id]?.takeIf { operationJobs[id]?.isActive == true } ?: pending
            },
            operationProtectionError = if (loadedOperations.isFailure) {
                "本机操作保护记录异常，已暂停服务器写入；查看与刷新不受影响。"
            } else "",
        )
        // A saved grant that belongs to another uid is ignored, so grant becomes null and refresh
        // runs a fresh exchange.
        val persisted =
            store.snapshot()?.takeIf { it.subject == idt.uid.toString() }
        // 缓存的会话在每次重新激活后都要先重新校验。
        grant = persisted
        recovery.resume()
        refresh()
        // Cancelled by the next setActive. While denied it keeps looping but skips each refresh.
        periodic = viewModelScope.launch {
            while (isActive) {
                delay(30_000)
                if (!denied) {
                    refresh()
                }
            }
        }
    }

    fun refresh() {
        if (!active || denied) {
            return
        }
        job?.takeIf { it.isActive }?.let {
            // 正在刷新时只记下待刷新，等当前请求结束后再执行。
            refreshPending = true
            return
        }
        val identity = settings.unifiedIdentity ?: return
        val owner = generation
        // The generation as text, passed to the recovery scheduler alongside "host".
        val ownerSubject = owner.toString()
        // Snapshot used to detect an operation reply that lands while this fetch is in flight.
        val serversAtStart = serverRevision
        // connecting is true only when no grant exists, meaning an SSO exchange is needed first.
        state.value = state.value.copy(
            loading = true,
            connecting = grant == null,
            error = "",
        )
        job = viewModelScope.launch {
            try {
                var current = grant
                if (current == null) {
                    current = withContext(Dispatchers.IO) {
                        // runInterruptible lets cancelling the job interrupt the blocking exchange
                        // and verify calls on the IO thread.
                        runInterruptible {
                            val exchanged = ProjectSso.exchange(identity, HOST_URL)
                            client.verify(exchanged, identity.uid.toString())
                        }
                    }
                    // Rechecked after the wait so a grant obtained for a replaced identity or an
                    // old generation is never saved.
                    if (!active || owner != generation || !same(identity)) return@launch
                    store.save(current)
                    grant = current
                    verifyOnRefresh = false
                    state.value = state.value.copy(
                        connected = true,
                        connecting = false,
                        subject = current.subject,
                        name = current.name,
                    )
                } else if (verifyOnRefresh) {
                    // Copied into a val so the lambda gets a non-null value that later changes to
                    // current cannot touch.
                    val checking = current
                    val verified = withContext(Dispatchers.IO) {
                        runInterruptible { client.verify(checking.cookie, identity.uid.toString()) }
                    }
                    current = verified
                    if (!active || owner != generation || !same(identity)) return@launch
                    store.save(current)
                    grant = current
                    verifyOnRefresh = false
                }
                val confirmed =
                    current ?: throw IllegalStateException("Host 会话未确认")
                state.value = state.value.copy(
                    subject = confirmed.subject,
                    name = confirmed.name,
                    userId = confirmed.userId,
                    administrator = confirmed.role == "admin",
                )
                val servers = withContext(Dispatchers.IO) {
                    runInterruptible { client.servers(confirmed) }
                }
                if (!active || owner != generation || !same(identity)) return@launch
                // Example: the fetch starts at revision 3 and an operation reply bumps it to 4, so
                // this list is discarded and another refresh is queued. The yield delays that
                // refresh until this job has ended; without it, refresh would see the job still
                // active and only set refreshPending.
                if (serversAtStart != serverRevision) {
                    // 写回执刚发布更新后的服务器投影；不要用旧响应覆盖它。
                    viewModelScope.launch {
                        yield()
                        refresh()
                    }
                    return@launch
                }
                // Success is reported only after fresh results have been accepted for the current
                // generation.
                recovery.succeeded("host", ownerSubject)
                state.value = state.value.copy(
                    connected = true,
                    loading = false,
                    connecting = false,
                    servers = servers,
                    error = "",
                    needsLogin = false,
                    needsConfirmation = false,
                )
                if (confirmed.role == "admin") {
                    // 备份是补充信息：服务器清单已成功显示后不能让它吞掉主刷新。
                    backupJob?.cancel()
                    state.value = state.value.copy(
                        backupNotice = "备份状态正在读取",
                        backupPlans = null,
                    )
                    backupJob = viewModelScope.launch {
                        val plans = withContext(Dispatchers.IO) {
                            runCatching { runInterruptible { client.backupPlans(confirmed) } }
                        }
                        // The backup result is applied only if the generation and identity are
                        // unchanged and no operation reply arrived since this refresh began.
                        if (active && owner == generation && same(identity) && serversAtStart == serverRevision) {
                            state.value = state.value.copy(
                                backupPlans = plans.getOrNull(),
                                backupNotice = if (plans.isFailure) {
                                    "备份状态读取未完成，不能判断保护情况"
                                } else "",
                            )
                        }
                    }
                } else {
                    state.value = state.value.copy(
                        backupPlans = null,
                        backupNotice = "备份：仅管理员可见",
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancellation is not handled as a failure by the generic
                // handler below.
                throw e
            } catch (e: Exception) {
                if (!active || owner != generation || !same(identity)) {
                    return@launch
                }
                val rejectedGrant = grant
                // Example: the cached grant fails verification with a 401, so it is cleared from
                // the store and an exchange is retried once. If that also gets a 401,
                // reauthenticated is already true, so the code falls through to denied with
                // needsLogin set.
                val canRefreshOnce =
                    e is OaException && e.status == 401 && rejectedGrant != null && !reauthenticated
                if (canRefreshOnce) {
                    // 首次 401 时丢弃缓存的会话，重新换取一次。
                    store.clear(rejectedGrant)
                    grant = null
                    reauthenticated = true
                    state.value = state.value.copy(
                        loading = false,
                        connecting = true,
                        servers = emptyList(),
                    )
                    viewModelScope.launch {
                        yield()
                        refresh()
                    }
                    return@launch
                }
                // Only a denial clears the server list; other errors keep the last list visible.
                // Transient errors show no error text.
                denied =
                    e is OaException && (e.status in setOf(401, 403) || e.code == "sso_confirmation")
                state.value = state.value.copy(
                    loading = false,
                    connecting = false,
                    needsLogin = e is OaException && e.status == 401,
                    needsConfirmation = e is OaException && e.code == "sso_confirmation",
                    servers = if (denied) emptyList() else state.value.servers,
                    error = if (ReadRetryPolicy.transient(e)) "" else
                        e.message ?: "Host 数据暂不可用",
                )
                // The scheduler receives a check that this activation is still current, plus
                // refresh as the retry action.
                recovery.failed(
                    "host",
                    ownerSubject,
                    e,
                    { active && owner == generation && same(identity) },
                    { refresh() },
                )
            } finally {
                // Only a job from the current generation clears the field and drains
                // refreshPending, so a job cancelled by setActive cannot disturb a newer refresh.
                if (owner == generation) {
                    this@HostViewModel.job = null
                    if (refreshPending) {
                        refreshPending = false
                        if (active && !denied) {
                            refresh()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the operation's requestId, or null if refused. The server must still be listed with
     * the same id and number, and the grant must belong to the current uid. The operation is saved
     * through operationStore before it is sent; if saving fails, nothing is sent.
     */
    fun operate(target: HostServer, action: String, changes: JSONObject? = null): String? {
        if (action !in setOf("check", "metadata")) return null
        val subject = settings.unifiedIdentity?.uid?.toString() ?: return null
        val current = state.value
        val connection = grant?.takeIf { it.subject == subject } ?: return null
        if (current.operationProtectionError.isNotBlank() || current.subject != subject) return null
        if (current.servers.none { it.id == target.id && it.number == target.number }) return null
        if (operationJobs[target.id]?.isActive == true) return null
        if (action == "metadata" && !current.canManage(target)) return null
        val began = runCatching { operationStore.begin(subject, target, action) }
        if (began.isFailure) {
            state.value = state.value.copy(
                operationProtectionError = "操作保护记录未能保存，本次未发送；请检查设备存储后再处理。",
            )
            return null
        }
        val operation = began.getOrNull() ?: return null
        // Built from the snapshot taken above. Any earlier result for this server is cleared.
        state.value = current.copy(
            pendingOperations = current.pendingOperations + (target.id to operation),
            operationResults = current.operationResults - target.id,
        )
        operationJobs[target.id] = viewModelScope.launch {
            val result: Result<HostOperationReply> = try {
                // Errors during execution become a failed Result here. The outer catch handles
                // cancellation of the withContext itself.
                withContext(Dispatchers.IO) {
                    runCatching { operations.execute(connection, target, operation, changes) }
                }
            } catch (e: CancellationException) {
                Result.failure(e)
            }
            // 结果必须落盘并发布，即使协程已被取消。
            withContext(NonCancellable + Dispatchers.Main) {
                val error = result.exceptionOrNull()
                // These statuses are treated as a final rejection. Timeouts, other statuses and
                // cancellation leave the outcome unknown: the record stays with running false, is
                // not completed and is not retried.
                val rejected = error is OaException && error.status in setOf(400, 401, 403, 404, 409, 422)
                val settled = result.isSuccess || rejected
                val recorded = if (settled) {
                    runCatching { operationStore.complete(subject, operation) }
                } else Result.success(Unit)
                // Removed in every case, so a new operation on this server is no longer blocked by
                // the job, though an unsettled pending record remains.
                operationJobs.remove(target.id)
                // Published only if the same account is still signed in and shown. The saved
                // record above is kept either way.
                if (settings.unifiedIdentity?.uid?.toString() == subject && state.value.subject == subject) {
                    val reply = result.getOrNull()
                    if (reply != null) {
                        // Makes any list fetch that started before this reply discard its older
                        // response.
                        serverRevision++
                    }
                    val message = reply?.message ?: if (rejected) {
                        error?.message ?: "服务端已拒绝"
                    } else "原操作回执尚未确认，不会自动重试；可刷新当前状态，但刷新不等于原操作已确认。"
                    val servers = if (reply != null) {
                        state.value.servers.map {
                            if (it.id == target.id && it.number == target.number) reply.server else it
                        }
                    } else state.value.servers
                    state.value = state.value.copy(
                        servers = servers,
                        operationProtectionError = if (recorded.isFailure) {
                            "已收到服务端结果，但本机回执保存失败；已暂停重复操作。"
                        } else state.value.operationProtectionError,
                        pendingOperations = if (settled && recorded.isSuccess) {
                            // The record is dropped only when the outcome is final and saved.
                            // Otherwise it stays with running false and is not retried.
                            state.value.pendingOperations - target.id
                        } else {
                            state.value.pendingOperations + (target.id to operation.copy(running = false))
                        },
                        operationResults = state.value.operationResults + (target.id to HostActionResult(
                            operation.requestId,
                            reply != null && reply.succeeded,
                            settled,
                            message,
                        )),
                    )
                    // Reloads the full list so other servers reflect the change too.
                    if (reply != null && active) {
                        refresh()
                    }
                }
            }
        }
        return operation.requestId
    }

    /**
     * Resumes the recovery scheduler and refreshes at once, unless inactive or denied.
     */
    fun onNetworkRestored() {
        if (active && !denied) {
            recovery.resume(); refresh()
        }
    }

    /**
     * Sends at most one renewal per 60 seconds. For example, calls 10 s and 50 s after the last
     * renewal are ignored, and one at 70 s renews. humanAt is updated before the request, so a
     * failed renewal, silenced by runCatching, still starts the 60-second wait.
     */
    fun recordHumanActivity() {
        if (!active) return
        val owned = grant ?: return
        val identity = settings.unifiedIdentity
        val owner = identity != null && identity.uid.toString() == owned.subject
        if (!owner) {
            // 身份已切换时不续期旧会话。
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (humanAt != 0L && now - humanAt < 60_000) {
            return
        }
        humanAt = now
        viewModelScope.launch(Dispatchers.IO) { runCatching { client.renew(owned) } }
    }

    private companion object {
        /**
         * Passed to ProjectSso.exchange as the target of the SSO exchange.
         */
        const val HOST_URL: String = "https://host.example"
    }
}
