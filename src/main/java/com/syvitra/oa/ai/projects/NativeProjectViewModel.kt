/*
 * Holds the Android view model behind one native project screen, such as Drive, and keeps its
 * Compose state in step with the App's unified account. setActive opens or closes a session: it
 * checks the signed-in identity, loads a cached grant, starts a refresh and then polls every 30
 * seconds. refreshInternal runs one read at a time and folds any overlapping request into a
 * follow-up run. A generation counter and a selection revision let late coroutine results be
 * dropped after the account or selection changes. Writes record a pending entry in the store
 * before they are sent; resumeOriginal and reconcileTaskReceipt clear those entries once a receipt
 * confirms them.
 */
package com.syvitra.oa.ai.projects

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvitra.oa.ai.DirectAiLogin
import com.syvitra.oa.ai.OaException
import com.syvitra.oa.ai.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

open class NativeProjectViewModel(app: Application, val project: NativeProject, internal val client: NativeProjectClient = NativeProjectClient(project)) : AndroidViewModel(app) {
    /**
     * state is the only screen-facing output, and every method replaces it through copy. store
     * persists grants and pending write records per subject.
     */
    private val settings = Settings(app); internal val store = NativeProjectStore(app, project); val state = mutableStateOf(NativeProjectState())
    private var identity: DirectAiLogin.Identity? = null; private var grant: NativeGrant? = null; private var reauthenticated = false; private var read: Job? = null; private var humanJob: Job? = null
    private var periodic: Job? = null
    private var humanAt: Long? = null; private var pendingRefresh = false
    /**
     * generation goes up on every setActive change, so any launched work that captured an older
     * value discards its results. selectionRevision does the same for detail requests.
     */
    internal var generation = 0L; internal var selectionRevision = 0L
    /**
     * Keyed by subject plus ":" plus section, for example "42:metadata", with an elapsedRealtime
     * timestamp in milliseconds.
     */
    internal val metadataTimes = linkedMapOf<String, Long>()
    private var active = false
    /**
     * An identity is current only while Settings reports the same uid and the same cookie. A
     * re-login with a new cookie therefore counts as a different owner.
     */
    internal fun current(owner: DirectAiLogin.Identity): Boolean { val now = settings.unifiedIdentity(); return now != null && now.uid == owner.uid && now.cookie == owner.cookie }
    fun setActive(value: Boolean) {
        val id = settings.unifiedIdentity()
        // Nothing has changed and the account is still valid, so an active screen just refreshes
        // and keeps its session state.
        if (value == active && identity?.let(::current) == true) { if (value) refreshInternal(false); return }
        // This is also true when only the cookie changed. That drops the section timestamps and
        // data cached under the old login.
        val uidChanged = identity?.uid != id?.uid || identity?.cookie != id?.cookie
        // Cancelling the read and the poller and bumping the counters makes any result still in
        // flight fail eligible().
        active = value; generation += 1; selectionRevision += 1; read?.cancel(); read = null; pendingRefresh = false; periodic?.cancel(); identity = id
        if (uidChanged) { metadataTimes.clear(); humanAt = null; state.value = NativeProjectState(id?.uid?.toString().orEmpty()) }
        grant = null
        // Deactivating keeps the loaded data on screen and only stops the loading indicator.
        if (!value) { state.value = state.value.copy(loading = false); return }
        id ?: run { state.value = NativeProjectState(needsLogin = true, error = "请先登录统一账户"); return }
        if (state.value.subject != id.uid.toString()) state.value = NativeProjectState(id.uid.toString())
        // A cached grant lets the first refresh skip fetching a new one.
        grant = store.load(id.uid.toString())
        reauthenticated = false
        refreshInternal(false)
        // The poller makes a non-manual refresh every 30 seconds. If a read is still running, that
        // tick only marks pendingRefresh.
        periodic = viewModelScope.launch {
            while (coroutineContext.isActive) {
                delay(30_000)
                refreshInternal(false)
            }
        }
    }
    fun refresh() = refreshInternal(manual = true)
    internal fun refreshInternal(manual: Boolean) {
        if (!active) return
        // While a read is running, a new call only records that another pass is wanted. A manual
        // request stays manual through the OR.
        read?.takeIf { it.isActive }?.let {
            pendingRefresh = pendingRefresh || manual
            return
        }
        val owner = identity ?: return; val gen = generation
        // Results are applied only if no setActive change happened, the same login is still
        // current and the screen is active.
        fun eligible(): Boolean = gen == generation && current(owner) && active
        val hadCache = grant != null
        // The connecting indicator shows only when no cached grant exists and a new one must be
        // fetched.
        state.value = state.value.copy(loading = true, error = "", connecting = !hadCache, phase = if (hadCache) "正在更新内容" else "正在沿用 App 登录")
        read = viewModelScope.launch {
            try {
                val g = grant ?: withContext(Dispatchers.IO) { refreshGrant(owner) }
                if (!eligible()) return@launch
                // The grant is saved after the eligibility check, so a grant fetched for a
                // replaced login is never stored.
                store.save(g); grant = g
                state.value = state.value.copy(connected = true, needsLogin = false, pending = store.pending(g.subject), connecting = false, phase = "已使用 App 统一账户")
                // Drive reads a single library section. Every other project reads six domain
                // sections.
                val requests = if (project == NativeProject.DRIVE) listOf("library" to "/api/drive/library")
                else listOf("metadata" to "/api/domain-operations", "tasks" to "/api/domain-operations/tasks", "queues" to "/api/domain-operations/queues", "templates" to "/api/domain-operations/templates", "availability" to "/api/domain-availability", "availability_tasks" to "/api/domain-availability/tasks")
                val now = SystemClock.elapsedRealtime()
                // Metadata already loaded within the last five minutes is skipped unless the refresh is manual
                val fetch = requests.filter { (key, _) ->
                    manual || key !in setOf("metadata", "availability") ||
                        (key == "metadata" && !state.value.data.has("credentials")) ||
                        (key == "availability" && !state.value.data.has("availability")) ||
                        metadataTimes[g.subject + ":" + key]?.let { now - it in 0 until 300_000 } != true
                }
                // The UI learns which sections are being reloaded. The finally block empties this
                // set again.
                state.value = state.value.copy(loadingSections = fetch.map { it.first }.toSet())
                // refreshAll reports an authentication failure through the BooleanRef flag.
                val expired = Ref.BooleanRef(); refreshAll(this, fetch, expired, g, gen, owner); val failedAuth = expired.element
                if(!eligible()) return@launch
                // A rejected App login is retried once with a fresh grant before asking the user to sign in again
                if(failedAuth) {
                    // The retry works by clearing grant and setting pendingRefresh, so the finally
                    // block starts a new pass that calls refreshGrant. reauthenticated is reset
                    // only when setActive starts a session.
                    if(!reauthenticated){reauthenticated=true;grant=null;pendingRefresh=true}
                    else state.value=state.value.copy(connected=false,needsLogin=true,error="App 登录已失效，请重新登录统一账户")
                }
                // The open detail view is reloaded so that it matches the refreshed lists.
                if(state.value.selectedPath.isNotBlank()) inspect(state.value.selectedPath, state.value.selectedMethod)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { if(eligible()) state.value=state.value.copy(needsLogin=e is OaException && e.status==401,error=e.message ?: "自动连接暂未完成，请重试",connecting=false,phase="自动连接暂未完成") }
            finally { if(gen==generation){state.value=state.value.copy(loading=false,connecting=false,loadingSections=emptySet());read=null; if(pendingRefresh){pendingRefresh=false;refreshInternal(manual=false)}} }
        }
    }
    fun inspect(path: String, method: String = "GET") {
        // Both the generation and a new selection revision are captured here. clearSelected and
        // setActive bump these, which lets a late detail response be recognised as outdated.
        val g = snapshotGrant() ?: return; val owner=identity ?: return; val gen=generation; val revision=++selectionRevision
        // The previous detail stays visible while the same path reloads. It is cleared when the
        // path changes.
        state.value = state.value.copy(selected = if (state.value.selectedPath == path) state.value.selected else null, selectedPath = path, selectedMethod = method)
        viewModelScope.launch { inspect(gen, revision, owner, g, method, path) }
    }
    fun clearSelected(){selectionRevision++;state.value=state.value.copy(selected=null,selectedPath="")}
    fun submit(path: String, body: JSONObject, scope: String, id: String = newRequestId(), method: String = "POST", readback: String = "", readbackMethod: String = "GET") {
        if (state.value.writing) return
        val g = snapshotGrant() ?: return; val owner=identity ?: return
        // The pending record is written before anything is sent. For "text:" scopes the readback
        // is forced to POST on path/id/status; for example, path "/api/x" with id "abc" gives
        // "/api/x/abc/status". If begin throws, the error is shown and no request is made.
        runCatching { store.begin(g.subject, scope, id, if (scope.startsWith("text:")) "$path/$id/status" else readback, if (scope.startsWith("text:")) "POST" else readbackMethod, path, method, body) }
            .onFailure { state.value = state.value.copy(error = it.message ?: "原任务保护不可写") ; return }
        state.value=state.value.copy(writing=true,error="",notice="正在提交，请勿重复操作")
        val text = scope.startsWith("text:"); viewModelScope.launch { submitFollowUp(owner, if (text) "$path/$id/status" else readback, if (text) "POST" else readbackMethod, scope, g, path, method, body) }
    }
    /**
     * Resuming is allowed only for Drive POST records whose path is manage, folders or a purge of
     * one library item given by 32 lowercase hex characters.
     */
    fun canResumeOriginal(record: JSONObject): Boolean =
        project == NativeProject.DRIVE &&
            record.optString("original_method") == "POST" &&
            (record.optString("original_path") in setOf("/api/drive/manage", "/api/drive/folders") ||
                Regex("/api/drive/library/[a-f0-9]{32}/purge").matches(record.optString("original_path")))

    fun resumeOriginal(scope: String) {
        if (state.value.writing) return
        val g = snapshotGrant() ?: return
        val owner = identity ?: return
        val record = store.pending(g.subject).optJSONObject(scope) ?: return
        if (!canResumeOriginal(record)) return
        // The request reads back the original id and never creates a new operation.
        state.value = state.value.copy(writing=true,error="",notice="仅核对 / 续行原编号和原参数")
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    client.call(
                        g,
                        "GET",
                        record.getString("original_path") + "/" + record.getString("id")
                    ) as JSONObject
                }
            }
            val readable=result.isSuccess
            // A receipt whose status is past "pending", "unknown" and "submitted" closes the
            // record. This happens even if the account changed in the meantime.
            if (readable && result.getOrThrow().optString("status") !in setOf("pending", "unknown", "submitted")) {
                store.finish(g.subject, scope)
            }
            if(!current(owner)||state.value.subject!=g.subject) return@launch
            state.value=state.value.copy(writing=false,error=result.exceptionOrNull()?.message.orEmpty(),notice=if(readable)"原编号回执已收到" else "原操作仍待核对，不另建操作",pending=store.pending(g.subject))
            refreshInternal(false)
        }
    }
    internal fun reconcileTaskReceipt(subject:String,path:String,data:JSONObject){
        val pending=store.pending(subject)
        // Iterating over a copied key list lets finish remove entries during the loop.
        pending.keys().asSequence().toList().forEach{key->
            val record=pending.getJSONObject(key)
            if(record.optString("path")!=path)return@forEach
            val matched=data.optString("id")==record.optString("id")||data.optString("request_id")==record.optString("id")
            if(!matched)return@forEach
            // The && binds tighter than ||. A matching "create:" record always closes, while
            // "text:" and "execute:" records close only on the listed status or state values.
            if((key.startsWith("text:")&&data.optString("status") in setOf("completed","conflict"))||key.startsWith("create:")||key.startsWith("execute:")&&data.optString("state") in setOf("running","queued","succeeded","partial","failed","cancelled"))
                store.finish(subject,key)
        }
    }
    /**
     * A grant is handed out only while connected, while the owner is still current and when the
     * grant belongs to that owner's uid.
     */
    fun snapshotGrant(): NativeGrant? = identity?.takeIf { current(it) && state.value.connected }?.let { owner -> grant?.takeIf { it.subject == owner.uid.toString() } }
    fun recordHumanActivity(){
        if(!active)return
        if(humanJob?.isActive==true)return
        val g=snapshotGrant()?:return; val owner=identity?:return; val now=SystemClock.elapsedRealtime()
        // Heartbeats are throttled to one a minute. humanAt is set before the call, so a failed
        // call also waits out the minute.
        if(humanAt?.let{now-it in 0..59_999}==true)return
        humanAt=now; humanJob=viewModelScope.launch(Dispatchers.IO){
            runCatching{
                val session=client.call(g,"GET","/api/oa-session") as JSONObject
                // The session's sid is posted back only if the session belongs to this grant's
                // subject and the login has not changed. runCatching drops every failure without a
                // message.
                check(session.optString("subject")==g.subject&&current(owner))
                client.call(g,"POST","/api/oa-session",JSONObject().put("sid",session.getString("sid")))
            }
        }
    }
    /**
     * The id is a random UUID with its dashes removed, which leaves 32 hex characters.
     */
    companion object { fun newRequestId(): String = UUID.randomUUID().toString().replace("-", "") }
}
