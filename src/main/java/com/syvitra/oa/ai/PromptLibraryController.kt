/*
 * Drives a Compose-backed prompt library screen for one instance and session. It loads the
 * operator, the owner list and a library, saves edits, loads templates into the session and moves
 * templates between owners. Every network job goes through the private launch wrapper, which runs
 * one job at a time, publishes errors and stops writing state once current() turns false. Loads
 * and transfers take two phases: retain writes the request to SharedPreferences and exposes it as
 * pending, the request is sent, and verifyNow removes the record only after a server receipt
 * matches it.
 */
package com.syvitra.oa.ai

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PromptLibraryController(
    context: Context,
    internal val instance: Int,
    internal val session: String,
    private val scope: CoroutineScope,
    private val draft: () -> String,
    private val completed: (String, String) -> Unit
) {
    private val settings = Settings(context)
    /**
     * The identity is captured once, and current() later compares settings against this snapshot.
     */
    internal val identity = settings.snapshot()
    internal val api = Api(settings)
    private val prefs: SharedPreferences = context.getSharedPreferences("prompt-receipts", Context.MODE_PRIVATE)
    /**
     * Receipts are scoped per identity, instance and session. For example, key k, instance 3 and
     * session s1 give k|3|s1, so a different session reads a different record.
     */
    private val storageKey = "${identity.key}|$instance|$session"

    // A stored receipt that cannot be parsed is kept as an "invalid" marker so it is never resubmitted.
    var pending by mutableStateOf<JSONObject?>(
        prefs.getString(storageKey, null)?.let { runCatching { JSONObject(it) }.getOrElse { JSONObject().put("invalid", true) } }
    )
        private set
    var library by mutableStateOf<PromptLibrary?>(null)
        private set
    /**
     * -1 means no owner has been chosen yet, and the first refresh replaces it with the operator's
     * own id. 0 denotes the shared library.
     */
    var owner by mutableIntStateOf(-1)
        private set
    /**
     * Stays 0 until refresh succeeds, which makes selectOwner a no-op until then.
     */
    var userId by mutableIntStateOf(0)
        private set
    var manageShared by mutableStateOf(false)
        private set
    var viewMembers by mutableStateOf(false)
        private set
    var admin by mutableStateOf(false)
        private set
    var owners by mutableStateOf<List<Pair<Int, String>>>(emptyList())
        private set
    var transferTargets by mutableStateOf<List<Pair<Int, String>>>(emptyList())
        private set
    var transferLibrary by mutableStateOf<PromptLibrary?>(null)
        private set
    var busy by mutableStateOf(false)
        internal set
    /**
     * Set during a save and after a confirmed transfer. Only a successful save or refresh clears
     * it, and while it is set, blocked is true.
     */
    var locked by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        internal set
    var notice by mutableStateOf("")
        private set
    var modelOptions by mutableStateOf<List<Pair<ModelChoice?, String>>>(emptyList())
        private set
    /**
     * Once false, current() is false, so launch starts no job and running jobs stop publishing
     * state.
     */
    @Volatile var alive = true

    internal fun call(method: String, path: String, body: JSONObject? = null) = api.callAs(identity, method, path, body)
    internal fun list(path: String) = api.listAs(identity, path)
    /**
     * Checked after each suspension point, because alive or settings.isCurrent may change while a
     * request is in flight.
     */
    internal fun current() = alive && settings.isCurrent(identity)
    internal fun url() = "/prompt-library?owner_id=$owner"

    // The shared library (owner 0) needs the manage permission; a personal one only its owner.
    val canEdit get() = if (owner == 0) manageShared else owner == userId
    /**
     * A running job, an unverified receipt or a lock blocks selectOwner, save, load and transfer.
     * verify and prepareTransfer depend only on launch's own busy check.
     */
    val blocked get() = busy || pending != null || locked

    fun readModels() = launch {
        val values = withContext(Dispatchers.IO) {
            check(current())
            val array = list("/opencode-instances/$instance/models")
            (0 until array.length()).map { array.getJSONObject(it) }
        }
        if (!current()) return@launch
        // The null entry keeps the session's model. Each model then adds its empty base variant
        // plus one choice per variant, so a model with two variants contributes three entries.
        modelOptions = listOf(null to "采用载入时的会话模型") + values.flatMap { model ->
            val base = ModelChoice.from(model)!!
            (listOf("") + modelVariants(model)).map { base.copy(variant = it) to "${modelDisplayName(model, values)} · ${reasoningLabel(it)}" }
        }
    }

    internal suspend fun retain(value: JSONObject?) {
        withContext(Dispatchers.IO) {
            // The commit is synchronous, so the record is on disk before any request is sent. A
            // failed commit throws, and launch shows the message; null removes the key instead.
            check(prefs.edit().let { if (value == null) it.remove(storageKey) else it.putString(storageKey, value.toString()) }.commit()) { "无法保存核验记录，请稍后再试" }
        }
        // A stale job still writes preferences but leaves the visible pending state untouched.
        if (current()) pending = value
    }

    private fun launch(block: suspend () -> Unit) {
        // Drops the call without any message when a job is already running or the controller is
        // stale.
        if (busy || !current()) return
        busy = true
        error = ""
        scope.launch {
            try {
                block()
            } catch (exception: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of becoming an error
                // message.
                throw exception
            } catch (exception: Exception) {
                if (current()) error = exception.message ?: "操作失败"
            } finally {
                // busy is reset after failures too, but not once the controller is stale.
                if (current()) busy = false
            }
        }
    }

    fun selectOwner(id: Int) {
        // Ignored while blocked, before the first refresh has set userId, or for a negative id.
        if (blocked || userId <= 0 || id < 0) return
        owner = id
        // Cleared so the previous owner's library is neither shown nor edited while the new one
        // loads.
        library = null
        refresh()
    }

    fun refresh() = launch {
        val data = withContext(Dispatchers.IO) {
            val operator = call("GET", "/auth/login-operator")
            // Throws when stale, so the job ends before issuing further requests.
            check(current())
            val users = list("/prompt-library/operators")
            check(current())
            // A negative owner means this is the first load, so the operator's own library is
            // opened.
            val ownerId = if (owner < 0) operator.getInt("id") else owner
            Triple(operator, users, ownerId to PromptLibrary.parse(call("GET", "/prompt-library?owner_id=$ownerId")))
        }
        if (!current()) return@launch
        userId = data.first.getInt("id")
        admin = data.first.optString("role") == "admin"
        manageShared = admin || data.first.optJSONObject("permissions")?.optBoolean("prompt_library.manage") == true
        viewMembers = admin || data.first.optJSONObject("permissions")?.optBoolean("prompt_library.view_personal") == true
        owners = (0 until data.second.length()).map {
            val item = data.second.getJSONObject(it)
            item.getInt("id") to item.getString("name")
        }
        owner = data.third.first
        library = data.third.second
        locked = false
        // Transfer targets are fetched only for admins, after the rest of the state is already
        // published.
        if (!admin) return@launch
        val targets = withContext(Dispatchers.IO) { list("/prompt-library/transfer-targets") }
        if (current()) transferTargets = (0 until targets.length()).map { targets.getJSONObject(it).getInt("owner_id") to targets.getJSONObject(it).getString("name") }
    }

    fun save(next: PromptLibrary, done: () -> Unit = {}) {
        if (!canEdit || blocked) return
        launch {
            // Locks the screen for the duration of the PUT.
            locked = true
            val updated = withContext(Dispatchers.IO) {
                // The request carries a fresh request_id and the version the edit started from.
                // The server's reply replaces the local library.
                PromptLibrary.parse(
                    call(
                        "PUT", url(),
                        JSONObject().put("request_id", UUID.randomUUID().toString())
                            .put("version", next.version).put("model", next.defaultModel ?: JSONObject.NULL)
                            .put("groups", next.json().getJSONArray("groups"))
                            .put("templates", JSONArray(next.templates.map { it.body() }))
                    )
                )
            }
            if (!current()) return@launch
            library = updated
            locked = false
            done()
        }
    }

    fun load(template: PromptTemplate?, mode: String) {
        if (blocked) return
        // Any mode other than replace, queue or clear is dropped before anything is stored.
        if (mode !in listOf("replace", "queue", "clear")) return
        // Clear sends owner 0, and the version falls back to 0 when no library is loaded. draft()
        // is read here, so the stored receipt holds exactly the text that is sent.
        val request = JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("session_id", session)
            .put("mode", mode)
            .put("library_owner_id", if (mode == "clear") 0 else owner)
            .put("version", library?.version ?: 0)
            .put("draft", draft())
        if (template != null) {
            // Each step model becomes its body's model object, or JSON null for a step without
            // one.
            request.put("template_id", template.id)
                .put("step_models", JSONArray(template.models().map { it?.body()?.getJSONObject("model") ?: JSONObject.NULL }))
        }
        launch {
            // Persisted before the POST, so a crash or a lost reply leaves a record that verify
            // can resume.
            retain(request)
            val result = runCatching {
                withContext(Dispatchers.IO) { call("POST", "/opencode-instances/$instance/prompt-loads", request) }
            }.getOrElse {
                if (!current()) return@launch
                // A 4xx reply means the load was refused, so the record is dropped and the error
                // shown. Any other failure yields null and falls through to verification.
                if (it is OaException && it.status in 400..499) {
                    retain(null)
                    throw it
                }
                null
            }
            if (!current()) return@launch
            // A reply that does not echo the request keeps the record pending and asks the user to
            // verify rather than resubmit.
            if (result != null && !promptReceiptMatches(request, result)) {
                throw IllegalStateException("回执不匹配，请继续核验，勿重复提交")
            }
            verifyNow(request)
        }
    }

    fun verify() {
        // Resumes a record left pending, such as one read from preferences at construction. Does
        // nothing when none is pending.
        pending?.let { request -> launch { verifyNow(request) } }
    }

    fun prepareTransfer(target: Int) {
        // Cleared first so that transfer returns early until the target's version has been loaded.
        transferLibrary = null
        launch {
            val next = withContext(Dispatchers.IO) {
                check(current())
                PromptLibrary.parse(call("GET", "/prompt-library?owner_id=$target"))
            }
            if (current()) transferLibrary = next
        }
    }

    fun transfer(template: PromptTemplate, target: Int, group: String, done: () -> Unit) {
        if (blocked || !admin) return
        // Needs the target library from prepareTransfer, because its version goes into the
        // request.
        val targetLibrary = transferLibrary ?: return
        val request = JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("template_id", template.id)
            .put("source_owner_id", owner)
            .put("target_owner_id", target)
            .put("target_group_id", group)
            .put("source_version", library?.version ?: 0)
            .put("target_version", targetLibrary.version)
            .put("operation", "transfer")
        launch {
            retain(request)
            try {
                withContext(Dispatchers.IO) { call("POST", "/prompt-library/transfers", request) }
            } catch (exception: OaException) {
                // A client error means the transfer was rejected, so the pending receipt is dropped.
                if (current() && exception.status in 400..499) {
                    retain(null)
                    throw exception
                }
                // Other OaException failures fall through to verifyNow, which checks whether the
                // transfer happened anyway.
                if (!current()) return@launch
            }
            verifyNow(request)
            // done runs only after the receipt matched, since verifyNow throws otherwise.
            if (current()) done()
        }
    }

    internal suspend fun verifyNow(request: JSONObject) {
        // A corrupt stored record ends here every time and stays pending, so the operation is
        // never resubmitted.
        if (request.optBoolean("invalid")) throw IllegalStateException("本机核验记录损坏，请联系管理员核对；不会重新提交操作")
        if (request.optString("operation") == "transfer") {
            val receipt = withContext(Dispatchers.IO) {
                check(current())
                call("GET", "/prompt-library/transfers?request_id=${request.getString("request_id")}")
            }
            // Fields are compared as strings via optString, so a numeric 3 in the receipt matches
            // 3 in the request. An incomplete or differing receipt leaves the record pending.
            if (!receipt.optBoolean("completed") || listOf("request_id", "template_id", "source_owner_id", "target_owner_id", "source_version", "target_version", "target_group_id").any { receipt.optString(it) != request.optString(it) }) throw IllegalStateException("转移结果待核验")
            if (!current()) return
            retain(null)
            if (!current()) return
            // Both libraries may have changed, so the local copy is dropped and the screen stays
            // locked until refresh.
            library = null
            locked = true
            notice = "归属已变更，请刷新模板库"
            return
        }
        val receipt = withContext(Dispatchers.IO) {
            check(current())
            // The session id is URL-encoded before it is placed in the query.
            call("GET", "/opencode-instances/$instance/prompt-loads?session_id=${URLEncoder.encode(session, "UTF-8")}&request_id=${request.getString("request_id")}")
        }
        if (!promptReceiptMatches(request, receipt)) throw IllegalStateException("回执不匹配，请继续核验，勿重复提交")
        if (!current()) return
        val mode = request.getString("mode")
        // The record is cleared before completed runs, so the caller is told only after the
        // receipt is gone from storage.
        retain(null)
        if (!current()) return
        // completed receives the mode and the draft text that was stored with the request.
        completed(mode, request.optString("draft"))
        notice = if (mode == "clear") "已清空文字与全部待发命令" else "已${if (mode == "replace") "替换" else "追加"}待发命令；在队列中恢复发送后执行"
    }
}
