/*
 * Tracks one pending form and one pending permission request for an engine session, and sends each
 * answer at most once. startMonitoring binds a Scope with the instance, session and identity
 * snapshot, then starts a poll that calls refresh. refresh reads both lists in parallel under a
 * mutex and copies the first entry of each into the Compose state. submit marks a key in memory
 * and in the journal before the network call, so later refreshes call verifySubmitted to check the
 * request status read-only instead of sending again. Every async step rechecks current(s) and
 * drops results from a stopped or replaced scope.
 */
package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

class InteractionViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * generation makes scopes from separate startMonitoring calls unequal even for the same
     * session and instance, so data-class equality in current() rejects work left over from an
     * earlier scope.
     */
    internal data class Scope(
        val instance: Int,
        val session: String,
        val site: String,
        val cookie: String?,
        val generation: Long,
        val identity: Settings.AuthSnapshot
    )

    private val settings = Settings(app)
    internal val api = Api(settings)
    val state = mutableStateOf(InteractionState())
    private var scope: Scope? = null
    private var generation = 0L
    private var poll: Job? = null
    /**
     * refresh takes this with tryLock, so a refresh that overlaps a running one is skipped, not
     * queued.
     */
    private val refreshLock = Mutex()
    /**
     * Keys of answers sent in this view model; wasSubmitted also checks the journal, so either
     * source marks an item as already answered.
     */
    private val submitted = mutableSetOf<String>()
    internal val journal = InteractionJournal(app)

    /**
     * Example: identity key "u", instance 3, session "abc", kind "form", id "f1" gives
     * "u|3|abc|form|f1".
     */
    private fun key(s: Scope, kind: String, id: String) =
        "${s.identity.key}|${s.instance}|${s.session}|$kind|$id"

    private fun wasSubmitted(key: String) = key in submitted || journal.contains(key)

    private fun current(s: Scope): Boolean =
        scope == s && settings.isCurrent(s.identity)

    /**
     * Example: session "a b", kind "permission", id "p1" gives "/api/session/a+b/permission/p1",
     * because URLEncoder encodes a space as "+".
     */
    private fun path(s: Scope, kind: String, id: String? = null): String =
        "/api/session/${s.session.enc()}/$kind${id?.let { "/${it.enc()}" }.orEmpty()}"
    private fun String.enc(): String = URLEncoder.encode(this, "UTF-8")

    /**
     * runInterruptible lets cancellation interrupt the blocking engine call; a reply that is not a
     * JSON array becomes an exception.
     */
    internal suspend fun read(s: Scope, kind: String): JSONArray = runInterruptible(Dispatchers.IO) {
        if (!current(s)) throw IllegalStateException("身份或会话已变化")
        api.engineAs(s.identity, s.instance, "GET", path(s, kind)) as? JSONArray
            ?: throw IllegalStateException("引擎返回了无效的确认列表")
    }

    /**
     * Returns "" when the item was never submitted, a stored result if the journal has one, the
     * pending text while no request id is known, and otherwise a text mapped from the remote
     * request status.
     */
    internal suspend fun verifySubmitted(s: Scope, kind: String, id: String): String {
        val k = key(s, kind, id)
        // The in-memory set is read before switching to the IO dispatcher.
        val submittedInMemory = k in submitted
        val failed = "提交未成功，请核对引擎状态"
        return withContext(Dispatchers.IO) {
            if (!submittedInMemory && !journal.contains(k)) return@withContext ""
            journal.result(k).takeIf { it.isNotBlank() }?.let { return@withContext it }
            val requestId = journal.requestId(k)
            val pending = "提交结果待确认，正在只读核验，请勿重复提交"
            if (requestId <= 0) return@withContext pending
            val request = api.callAs(s.identity, "GET", "/opencode-requests/$requestId")
            val status = request.getString("status")
            val terminal = when (status) {
                "done" -> {
                    val remote = request.optInt("response_status")
                    // Example: status "done" with response_status 204 gives the success text; with
                    // 409 it gives the failure text.
                    if (remote in 200..299) "已提交，等待引擎刷新" else failed
                }
                "failed", "cancelled" -> failed
                else -> pending
            }
            // A success closes the journal entry; a request that did not succeed drops it, so the
            // item can be answered again. Other statuses are checked again on the next poll.
            if (terminal == failed) journal.forget(k) else if (status == "done") journal.finish(k, terminal)
            // On failure the in-memory key is also removed after the block, so submit accepts the
            // item again.
            terminal
        }.also { if (it == failed) submitted.remove(k) }
    }

    fun startMonitoring(sessionId: String, instanceId: Int, initialDelayMs: Long = 0) {
        // Keep the running poll when the same session and instance are already monitored.
        val active = scope
        // Only returns early while the poll is still running and the scope is still current;
        // otherwise the old poll is replaced.
        if (active?.session == sessionId && active.instance == instanceId &&
            current(active) && poll?.isActive == true) return
        stopMonitoring()
        val s = Scope(instanceId, sessionId, settings.baseUrl, settings.sessionCookie,
            ++generation, settings.snapshot())
        scope = s
        poll = viewModelScope.launch {
            // The start delay is clamped, so 5000 becomes 1200 and -10 becomes 0.
            delay(initialDelayMs.coerceIn(0, 1200))
            if (!isActive || !current(s)) return@launch
            refresh(s)
            while (true) {
                // Polls every 900 ms while something waits for an answer, else every 5000 ms.
                val active = state.value.pendingForm != null || state.value.pendingPermission != null
                delay(if (active) 900 else 5000)
                if (!isActive || !current(s)) return@launch
                refresh(s)
            }
        }
    }

    fun stopMonitoring() {
        // Raising generation and clearing scope makes every running read, verify or submit for the
        // old scope fail current() and drop its result.
        generation++
        scope = null
        poll?.cancel(); poll = null
        state.value = InteractionState()
    }

    internal suspend fun refresh(s: Scope) {
        if (!refreshLock.tryLock()) return
        try {
            // coroutineScope holds the lock until both reads finish; each child catches its own
            // errors, so a failed form read does not cancel the permission read. Errors from
            // either go to permissionNotice.
            coroutineScope {
                launch {
                    try {
                        val forms = read(s, "form")
                        if (!current(s)) return@launch
                        val form = forms.optJSONObject(0)?.let { InteractionProtocol.form(it, s.session) }
                        val verification = form?.let { verifySubmitted(s, "form", it.id) }.orEmpty()
                        if (!current(s)) return@launch
                        val sameForm = form?.id == state.value.pendingForm?.id
                        // The same form keeps the user's edits; a new form starts from its
                        // defaults.
                        val answer = if (!sameForm) form?.let { InteractionProtocol.defaults(it) } ?: emptyMap()
                            else state.value.formAnswer
                        state.value = state.value.copy(
                            pendingForm = form, formBusy = form != null && wasSubmitted(key(s, "form", form.id)),
                            formError = verification.ifBlank { if (sameForm) state.value.formError else "" },
                            formAnswer = answer
                        )
                    } catch (e: CancellationException) { throw e }
                    catch (e: Exception) { if (current(s)) state.value = state.value.copy(permissionNotice = "确认信息暂未同步：${e.message ?: "网络不可用"}") }
                }
                launch {
                    try {
                        val permissions = read(s, "permission")
                        if (!current(s)) return@launch
                        val permission = permissions.optJSONObject(0)?.let { InteractionProtocol.permission(it, s.session) }
                        val verification = permission?.let { verifySubmitted(s, "permission", it.id) }.orEmpty()
                        if (!current(s)) return@launch
                        state.value = state.value.copy(
                            pendingPermission = permission,
                            permissionBusy = permission != null && wasSubmitted(key(s, "permission", permission.id)),
                            permissionError = verification.ifBlank {
                                // A previous error is kept only while the same permission is still
                                // shown; a new one starts clean.
                                if (permission?.id == state.value.pendingPermission?.id) state.value.permissionError else ""
                            }
                        )
                    } catch (e: CancellationException) { throw e }
                    catch (e: Exception) { if (current(s)) state.value = state.value.copy(permissionNotice = "确认信息暂未同步：${e.message ?: "网络不可用"}") }
                }
            }
        } finally { refreshLock.unlock() }
    }

    fun updateFormAnswer(key: String, value: Any) {
        // Edits are ignored while an answer for the form is in flight.
        if (state.value.formBusy) return
        state.value = state.value.copy(formAnswer = state.value.formAnswer + (key to value))
    }
    fun formAnswerComplete(): Boolean =
        state.value.pendingForm?.let { InteractionProtocol.complete(it, state.value.formAnswer) } ?: false

    fun replyPermission(decision: String) {
        // Any other decision string is ignored without sending.
        if (decision !in setOf("once", "always", "reject")) return
        val id = state.value.pendingPermission?.id ?: return
        submit("permission", id, "POST", JSONObject().put("decision", decision))
    }

    fun replyForm() {
        if (!formAnswerComplete()) return
        val form = state.value.pendingForm ?: return
        val answers = state.value.formAnswer.toMutableMap()
        // Hidden fields are dropped and numeric fields become Double, e.g. "42" becomes 42.0 and
        // "abc" is removed.
        form.fields.forEach {
            if (!InteractionProtocol.visible(it, answers)) answers.remove(it.key)
            else if (it.type in setOf("integer", "number")) {
                val n = answers[it.key]?.toString()?.toDoubleOrNull()
                if (n == null) answers.remove(it.key) else answers[it.key] = n
            }
        }
        submit("form", form.id, "POST", InteractionProtocol.answerBody(answers))
    }
    fun rejectForm() {
        val id = state.value.pendingForm?.id ?: return
        submit("form", id, "DELETE", null)
    }

    private fun submit(kind: String, id: String, method: String, body: JSONObject?) {
        val s = scope ?: return
        // submitted.add returns false if the key is already present, which stops a second tap from
        // sending twice.
        if (!current(s) || wasSubmitted(key(s, kind, id)) || !submitted.add(key(s, kind, id))) return
        state.value = if (kind == "form") state.value.copy(formBusy = true, formError = "")
            else state.value.copy(permissionBusy = true, permissionError = "")
        viewModelScope.launch {
            var dispatched = false
            try {
                val fresh = read(s, kind); if (!current(s)) return@launch
                // The list is read again to confirm the item still exists; if it is gone, the send
                // is skipped and the key stays marked.
                val exists = (0 until fresh.length()).any { fresh.optJSONObject(it)?.optString("id") == id }
                if (!exists) return@launch refresh(s)
                withContext(Dispatchers.IO) {
                    if (!current(s)) throw IllegalStateException("身份或会话已变化")
                    val k = key(s, kind, id)
                    // The journal entry is written before the call and dispatched is set, so an
                    // error after this point is treated as an unknown result, not as a failure.
                    journal.record(k, method); dispatched = true
                    api.engineAs(s.identity, s.instance, method,
                        path(s, kind, id) + if (method == "POST") "/reply" else "", body) {
                        // The callback records the entry again with the value it receives.
                        journal.record(k, method, it)
                    }
                }
                if (current(s)) refresh(s)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Only a failure before dispatch frees the key; after dispatch the item stays busy
                // until verifySubmitted settles it.
                if (!dispatched) submitted.remove(key(s, kind, id))
                if (current(s)) {
                    val message = if (dispatched) "提交结果待确认，正在读取引擎状态，请勿重复提交"
                    else e.message ?: "读取失败，请重试"
                    state.value = if (kind == "form") state.value.copy(formBusy = dispatched, formError = message)
                    else state.value.copy(permissionBusy = dispatched, permissionError = message)
                    refresh(s)
                }
            }
        }
    }

    fun clearPermissionNotice() { state.value = state.value.copy(permissionNotice = "") }
    /**
     * Stopping monitoring here cancels the poll and resets state before the view model is cleared.
     */
    override fun onCleared() { stopMonitoring(); super.onCleared() }
}
