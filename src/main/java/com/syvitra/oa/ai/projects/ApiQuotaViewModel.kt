/*
 * Connects the unified login identity to the project quota service, shows account quota, and
 * switches which account in a pool is active. setActive cancels running work and either reuses a
 * saved grant for the current uid or calls connect to get a new one. refresh reads quota on the IO
 * dispatcher and applies the result on Main only while generation, quotaRevision, the grant and
 * the identity are all unchanged. switchAccount saves a pending activation before it sends
 * anything, reads quota back, and reconcileSwitches clears the activation once the server reports
 * the target as active. ReadRecoveryScheduler retries transient failures and sets the reconnecting
 * notice.
 */
package com.syvitra.oa.ai.projects

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvitra.oa.ai.DirectAiLogin
import com.syvitra.oa.ai.OaException
import com.syvitra.oa.ai.ReadRecoveryScheduler
import com.syvitra.oa.ai.ReadRetryPolicy
import com.syvitra.oa.ai.Settings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class ApiQuotaViewModel @JvmOverloads constructor(app: Application, private val client: ApiQuotaClient = ApiQuotaClient()) : AndroidViewModel(app) {
    private val store = ApiQuotaStore(app)
    private val settings = Settings(app)
    private val activations = QuotaActivationStore(app)
    /**
     * Compose observes this state. Some paths copy it and keep the current snapshot, while others
     * replace it with a fresh ApiQuotaState, which drops the snapshot and any status text.
     */
    val state: MutableState<ApiQuotaState> = mutableStateOf(ApiQuotaState())
    private var active = false
    private var periodic: Job? = null
    private var connectJob: Job? = null
    private var readJob: Job? = null
    private var switchJob: Job? = null
    /**
     * Allows one automatic reconnect after a 401 on a quota read. setActive clears it only on a
     * fresh activation or when the expected subject changes.
     */
    private var reauthenticated = false
    /**
     * Set by a 403. It blocks non-forced refreshes, switches and network-restore recovery until a
     * forced refresh runs or setActive(true) clears it.
     */
    private var accessDenied = false
    private var expected: String? = null
    private var activeIdentity: DirectAiLogin.Identity? = null
    /**
     * Time of the last renew, taken from elapsedRealtime in milliseconds. Zero means no renew has
     * been sent yet.
     */
    private var lastHumanActivity = 0L
    /**
     * The grant currently on screen, compared by epoch and subject to decide whether old readings
     * may stay visible.
     */
    private var visibleGrant: ApiGrant? = null
    /**
     * Raised when a switch starts and again when it ends. A quota read launched before either bump
     * sees a different value and drops its result.
     */
    private var quotaRevision = 0L
    private var forceRefreshPending = false
    /**
     * Raised on every setActive call that gets past the early returns. Each async job captures it
     * and ignores its own result once it has changed.
     */
    private var generation = 0L
    /**
     * The callback sets the notice while recovery is reconnecting and clears it otherwise.
     */
    private val recovery = ReadRecoveryScheduler(viewModelScope, { reconnecting ->
        state.value = state.value.copy(
            notice = if (reconnecting) "连接暂时中断，正在自动恢复；已有读数保留。" else "",
        )
    })

    /**
     * True only when the identity now in settings has the same uid and cookie as the captured one.
     * A logout or account change during a request therefore makes that request's result stale.
     */
    private fun same(identity: DirectAiLogin.Identity) = settings.unifiedIdentity.let {
        it != null && it.uid == identity.uid && it.cookie == identity.cookie
    }
    fun setActive(value: Boolean, expectedSubject: String? = settings.unifiedIdentity?.uid?.toString()) {
        // Deactivating a view model that is already inactive does nothing.
        if (!value && !active) return
            // Reactivating with the same subject and an unchanged identity keeps every job running
            // and only forces a refresh.
            if (value && active && expected == expectedSubject && activeIdentity?.let { same(it) } == true) {
                refresh(true); return
            }
        activeIdentity = settings.unifiedIdentity
        if (value && (!active || expected != expectedSubject)) reauthenticated = false
        expected = expectedSubject
        active = value
        generation += 1
        forceRefreshPending = false
        // The switch job is not cancelled here. Its own generation and identity checks stop it
        // from publishing after this point.
        periodic?.cancel(); readJob?.cancel(); connectJob?.cancel(); readJob = null; connectJob = null; client.cancelRead()
        state.value = state.value.copy(
            loading = false,
            connecting = false,
            switching = false,
        )
        // On deactivation, recovery pauses and the state keeps its last readings.
        if (!value) { recovery.pause(); return }
        accessDenied = false
        val identity = settings.unifiedIdentity
        if (identity == null) {
            visibleGrant = null
            state.value = ApiQuotaState(needsLogin = true)
            return
        }
        // A saved grant is reused only if it belongs to the uid that is logged in now.
        val saved = store.snapshot()?.takeIf { it.subject == identity.uid.toString() }
        recovery.resume()
        if (saved == null) {
            visibleGrant = null
            state.value = ApiQuotaState()
            connect(); return
        }
        // Also true when nothing is visible yet. In that case the state is rebuilt so a snapshot
        // from another grant or epoch is not shown under the new one.
        val changed = visibleGrant?.epoch != saved.epoch ||
            visibleGrant?.subject != saved.subject
        if (changed) state.value = ApiQuotaState(accountName = saved.name, connected = true)
        visibleGrant = saved
        state.value = state.value.copy(
            accountName = saved.name,
            connected = true,
            needsLogin = false,
            needsConfirmation = false,
            subject = "${saved.subject}:${saved.epoch}",
        )
        // Reloads pending switches for this uid, then forces a read and starts the 60-second poll.
        restoreSwitchProtection(identity.uid.toString())
        refresh(true); startPeriodic()
    }

    /**
     * Replaces any earlier loop, so only one poll runs. Each tick is a non-forced refresh, which
     * is skipped while accessDenied is set or a read is running.
     */
    private fun startPeriodic() { periodic?.cancel(); periodic = viewModelScope.launch { while (isActive) { delay(60_000); refresh(false) } } }
    private fun connect() {
        // Does nothing while inactive or while a connect is already running.
        if (!active || connectJob?.isActive == true) return
        val identity = settings.unifiedIdentity ?: run { state.value = ApiQuotaState(needsLogin = true); return }
        val currentGeneration = generation
        // The login attempt token gates store.accept, and the finally block always releases it.
        // The recovery key is the generation as text, for example "5".
        val attempt = store.beginLogin(); val subject = currentGeneration.toString()
        state.value = ApiQuotaState(accountName = settings.lastUserName, connecting = true)
        connectJob = viewModelScope.launch { try {
            val grant = withContext(Dispatchers.IO) {
                // runInterruptible lets cancelling the job interrupt the blocking exchange and
                // verify calls.
                runInterruptible { client.verify(ProjectSso.exchange(identity, "https://api.project.example"), identity.uid.toString()) }
            }
            // The grant is kept only if the view model is still active, in the same generation,
            // with the same identity, and the store accepts this attempt. Otherwise it is silently
            // dropped.
            if (active && currentGeneration == generation && same(identity) &&
                store.accept(attempt, grant)
            ) {
                visibleGrant = store.snapshot()
                recovery.succeeded("connect", subject)
                state.value = ApiQuotaState(
                    accountName = grant.name, connected = true,
                    subject = "${grant.subject}:${grant.epoch}",
                )
                // yield lets the connected state publish before the first non-forced read is
                // queued.
                restoreSwitchProtection(grant.subject); startPeriodic(); viewModelScope.launch { yield(); refresh(false) }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation finishes the coroutine and is not shown as an error.
            throw e
        } catch (e: Exception) {
            if (active && currentGeneration == generation && same(identity)) {
                val http = e as? OaException
                // Set on a 403 and cleared by any other failure of this connect.
                accessDenied = http?.status == 403
                state.value = ApiQuotaState(
                    accountName = settings.lastUserName,
                    error = if (ReadRetryPolicy.transient(e)) "" else e.message ?: "应用连接未完成",
                    needsLogin = http?.status == 401,
                    needsConfirmation = http?.code == "sso_confirmation",
                )
                // Recovery retries connect only while the predicate still holds for this
                // generation and identity.
                recovery.failed(
                    "connect", subject, e,
                    { active && currentGeneration == generation && same(identity) },
                    ::connect,
                )
            }
        } finally { store.cancelLogin(attempt) } }
    }

    /**
     * When active, this forces a refresh, or does a full reset if the identity changed. When
     * inactive, setActive returns at once.
     */
    fun resumeConnection() = setActive(active)
    fun refresh(force: Boolean = false) {
        // A forced call still runs after a 403, which gives the user a way to retry.
        if (!active || (accessDenied && !force)) return
        val activeJob = readJob
        // A forced refresh during a running read is queued and replayed once when that read
        // finishes; a non-forced one is simply dropped.
        if (activeJob?.isActive == true) { if (force) forceRefreshPending = true; return }
        val identity = settings.unifiedIdentity ?: return
        // Without a grant for the current uid, the read turns into a fresh connect.
        val grant = store.snapshot()?.takeIf { it.subject == identity.uid.toString() }
            ?: run { connect(); return }
        val currentGeneration = generation
        val currentRevision = quotaRevision
        val subject = "${grant.subject}:${grant.epoch}"
        state.value = state.value.copy(loading = true, error = "")
        readJob = viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching also captures cancellation and interruption, which are sorted out
                // below.
                runCatching { runInterruptible { client.quota(grant, force) } }
            }
            withContext(Dispatchers.Main) {
                if (active && currentGeneration == generation &&
                    currentRevision == quotaRevision && store.isCurrent(grant) &&
                    same(identity)
                ) {
                    result.onSuccess { durable ->
                        recovery.succeeded("quota", subject)
                        state.value = state.value.copy(
                            connected = true, loading = false, snapshot = durable, revision = state.value.revision + 1,
                            error = "", notice = "",
                        )
                        // Only a forced read that did not come from cache is trusted to confirm
                        // pending switches.
                        if (force && !durable.cached) reconcileSwitches(grant.subject, durable)
                        restoreSwitchProtection(grant.subject)
                    }
                    result.exceptionOrNull()?.let { e ->
                        when {
                            e is CancellationException -> Unit
                            e is OaException && e.status == 401 -> {
                                // A 401 drops the grant and reconnects once. A second 401 before
                                // the next activation asks the user to log in.
                                periodic?.cancel(); recovery.clear(); store.clearIfCurrent(grant)
                                if (!reauthenticated) {
                                    reauthenticated = true
                                    connect()
                                } else state.value = ApiQuotaState(
                                    error = "统一登录需要重新核验",
                                    needsLogin = true,
                                )
                            }
                            e is OaException && e.status == 403 -> {
                                // Stops polling and recovery and hides the snapshot, so figures
                                // the account may not see are no longer shown.
                                accessDenied = true; periodic?.cancel(); recovery.clear()
                                state.value = state.value.copy(
                                    loading = false, snapshot = null,
                                    error = "当前统一账户没有查看账号额度的管理员权限", notice = "",
                                )
                            }
                            ReadRetryPolicy.transient(e) -> {
                                state.value = state.value.copy(loading = false, error = "")
                                // The retry runs only while this grant and identity are still
                                // current.
                                recovery.failed(
                                    "quota", subject, e,
                                    { active && currentGeneration == generation &&
                                        store.isCurrent(grant) && same(identity) },
                                    { refresh(false) },
                                )
                            }
                            else -> state.value = state.value.copy(
                                loading = false,
                                error = e.message ?: "额度数据暂时不可用",
                            )
                        }
                    }
                    // Cleared before the replay so the queued forced refresh is not mistaken for a
                    // running read.
                    readJob = null
                    if (forceRefreshPending) {
                        forceRefreshPending = false
                        if (
                            active && currentGeneration == generation &&
                            store.isCurrent(grant) && same(identity) && !accessDenied
                        ) refresh(true)
                    }
                } else if (currentGeneration == generation) {
                    state.value = state.value.copy(loading = false)
                }
            }
        }
    }

    /**
     * A failed load sets switchProtectionError, which blocks switchAccount. Quota reading goes on
     * as before.
     */
    private fun restoreSwitchProtection(subject: String) {
        runCatching { activations.load(subject) }.onSuccess {
            state.value = state.value.copy(pendingSwitches = it, switchProtectionError = false)
        }.onFailure {
            state.value = state.value.copy(
                switchProtectionError = true,
                switchStatus = "账号切换保护不可读，已暂停切换；额度查看不受影响。",
            )
        }
    }

    /**
     * For each pending activation, finds its pool in the durable snapshot. singleOrNull gives null
     * when zero or several accounts are active, so the switch stays pending. For example, pool p1
     * with only account a active completes an activation for a but not one for b. A failed load is
     * ignored.
     */
    private fun reconcileSwitches(subject: String, durable: QuotaSnapshot) {
        runCatching { activations.load(subject) }.onSuccess { pending ->
            pending.values.forEach { activation ->
                val accounts = durable.pools.firstOrNull { it.id == activation.pool }
                    ?.accounts
                val active = accounts?.singleOrNull { it.active }
                val confirmed = active?.id == activation.account
                if (confirmed) {
                    runCatching { activations.complete(subject, activation) }.onSuccess {
                        state.value = state.value.copy(
                            switchStatus = "已核对当前使用「${activation.label}」。后续请求使用当前账号，在途请求不会重放。"
                        )
                    }.onFailure {
                        state.value = state.value.copy(
                            switchProtectionError = true,
                            switchStatus = "当前账号已读回，但本机保护保存失败，已暂停切换。",
                        )
                    }
                }
            }
        }
    }

    fun switchAccount(target: QuotaAccount) {
        if (!active || accessDenied || switchJob?.isActive == true ||
            state.value.switchProtectionError
        ) return
        val identity = settings.unifiedIdentity ?: return
        val grant = store.snapshot()
            ?.takeIf { it.subject == identity.uid.toString() } ?: return
        // The target must exist in the displayed snapshot. The snapshot's copy, not the argument,
        // decides whether it is already active or needs reauthorization.
        val snapshot = state.value.snapshot ?: return
        val accounts = snapshot.pools.firstOrNull { it.id == target.pool }
            ?.accounts ?: return
        val confirmed = accounts.firstOrNull { it.id == target.id } ?: return
        if (confirmed.active) return
        if (confirmed.requiresReauthorization()) {
            state.value = state.value.copy(switchStatus =
                quotaErrorMessage(confirmed.error)
            )
            return
        }
        // The activation is saved before the request is sent. If saving fails, nothing is sent and
        // further switches are blocked.
        val activation = runCatching { activations.begin(grant.subject, confirmed) }
            .getOrElse {
                state.value = state.value.copy(
                    switchProtectionError = true,
                    switchStatus = "切换保护保存失败，本次未发送。",
                )
                return
            }
        // A null activation is treated as an earlier switch still awaiting confirmation. No new
        // request is sent.
        if (activation == null) {
            restoreSwitchProtection(grant.subject)
            state.value = state.value.copy(
                switchStatus = "原切换结果尚待核对，请刷新，不会重复提交。"
            )
            return
        }
        // Bumping the revision and cancelling the read keeps a pre-switch reading from overwriting
        // the switching state.
        quotaRevision += 1
        forceRefreshPending = false; readJob?.cancel(); client.cancelRead()
        state.value = state.value.copy(
            loading = false,
            switching = true,
            pendingSwitches = state.value.pendingSwitches + (activation.pool to activation),
            switchStatus = "正在切换到「${confirmed.name}」…",
        )
        val currentGeneration = generation
        switchJob = viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    client.activateQuotaAccount(grant, confirmed.id)
                }
            }
            // Checked after the switch request and again after the read-back below, since identity
            // or grant can change during either network call.
            if (!same(identity) || !store.isCurrent(grant)) return@launch
            val error = result.exceptionOrNull()
            // A request that was never dispatched, or was rejected with one of the listed
            // statuses, counts as not applied. Its activation is completed without a read-back.
            // Any other error, such as a timeout, is unresolved and leads to a forced read-back.
            val noDispatch = error is QuotaActivationNotSent
            val exactRejection = error is OaException &&
                error.status in setOf(400, 401, 403, 404, 409, 422)
            val confirmedAmbiguous = exactRejection || noDispatch
            val durable = if (!confirmedAmbiguous) {
                withContext(Dispatchers.IO) {
                    // A failed read-back gives null, and the previous snapshot stays on screen.
                    runCatching { client.quota(grant, true) }.getOrNull()
                }
            } else null
            if (confirmedAmbiguous) {
                // A failure to complete the activation here is ignored. The record stays pending
                // until reconciled.
                runCatching { activations.complete(grant.subject, activation) }
            }
            if (!same(identity) || !store.isCurrent(grant)) return@launch
            if (currentGeneration != generation || !active) return@launch
            // The second bump discards any read that started while the switch was in flight.
            quotaRevision += 1; forceRefreshPending = false
            state.value = state.value.copy(
                switching = false,
                snapshot = durable ?: state.value.snapshot,
                switchStatus = when {
                    confirmedAmbiguous ->
                        "切换未完成：服务端拒绝或安全校验未通过，未自动重试。"
                    result.isSuccess ->
                        "切换回执已收到，正在核对当前账号；若未匹配请刷新，不会重复切换。"
                    else ->
                        "原切换回执未确认，请刷新核对当前账号，不会自动重复提交。"
                },
            )
            // Completes the activation only if the read-back is fresh and shows the target as the
            // single active account.
            if (durable != null && !durable.cached)
                reconcileSwitches(grant.subject, durable)
            restoreSwitchProtection(grant.subject)
        }
    }

    fun onNetworkRestored() {
        // Does nothing when the user must log in, must confirm, or lacks permission.
        if (!active || state.value.needsLogin || state.value.needsConfirmation || accessDenied) return
        recovery.resume()
        // Without a connection it reconnects, otherwise it runs a non-forced read.
        if (!state.value.connected) connect() else refresh(false)
    }

    fun recordHumanActivity() {
        if (!active || !state.value.connected) return
        val now = SystemClock.elapsedRealtime()
        // Limits renews to one per 60 s. For example, activity at 10,000 ms sends a renew,
        // activity at 50,000 ms is skipped, and activity at 70,001 ms renews again.
        if (lastHumanActivity != 0L && now - lastHumanActivity < 60_000) return
        val identity = settings.unifiedIdentity ?: return
        val grant = store.snapshot()
            ?.takeIf { it.subject == identity.uid.toString() } ?: return
        // The timestamp moves only once a matching grant exists. A failed renew is ignored.
        lastHumanActivity = now
        viewModelScope.launch(Dispatchers.IO) { runCatching { client.renew(grant) } }
    }

    /**
     * Interrupts a blocking read. Jobs in viewModelScope are cancelled when the scope is cleared.
     */
    override fun onCleared() { client.cancelRead(); super.onCleared() }
}
