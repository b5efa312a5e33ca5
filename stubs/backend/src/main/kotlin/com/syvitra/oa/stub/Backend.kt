// Stand-in for the servers the app talks to and that can't be had here: the OA/AI business backend
// (with its engine tunnel) and the identity service here, and (Sites.kt) the API quota, Host, Drive and
// Domain sites and the release site. Plain http on 127.0.0.1 on a free port, built on OkHttp's
// mockwebserver. It keeps what the app sends in memory and answers from it; the "engine" is no AI: it
// echoes prompts, each reply written out for a moment before its command finishes. A request that the
// app meant for an https site carries that site's host in X-Forwarded-Host (ProjectTransport.Sites,
// switched on by the JVM property oa.sites).
package com.syvitra.oa.stub

import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Timer
import kotlin.concurrent.timer
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Fail(val status: Int, message: String) : RuntimeException(message)

fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

fun obj(vararg values: Pair<String, Any?>) = JSONObject().apply { values.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

fun arr(values: Iterable<Any?>) = JSONArray().apply { values.forEach { put(it ?: JSONObject.NULL) } }

fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { get(it).toString() }

fun copy(value: JSONObject) = JSONObject(value.toString())

private val random = SecureRandom()

fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

fun now(): String = Instant.now().toString()

fun json(body: Any, status: Int = 200): MockResponse = MockResponse().setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

fun data(value: Any?, status: Int = 200) = json(obj("data" to (value ?: JSONObject())), status)

fun page(html: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body>$html</body></html>")

fun redirect(location: String, vararg cookies: String) = MockResponse().setResponseCode(302).setHeader("Location", location)
    .also { response -> cookies.forEach { response.addHeader("Set-Cookie", it) } }

fun cookie(name: String, value: String) = "$name=$value; Path=/; Secure; HttpOnly; SameSite=Lax"

/** One request, as the handlers read it. */
class Call(request: RecordedRequest) {
    val url: HttpUrl = request.requestUrl!!
    val method: String = request.method!!
    /** The https site the app asked for; blank when the app called this address itself (the OA backend). */
    val host: String = request.getHeader("X-Forwarded-Host").orEmpty()
    val path: String = url.encodedPath
    val bytes: ByteArray = request.body.readByteArray()
    val body: JSONObject by lazy { if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes)) }
    val csrf: String? = request.getHeader("X-CSRF-Token")
    val cookies: Map<String, String> = request.getHeader("Cookie").orEmpty().split(';').map(String::trim)
        .filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
    val origin = "https://$host"
    fun q(name: String): String? = url.queryParameter(name)
}

class User(val id: Int, val email: String, var password: String) {
    val name get() = email.substringBefore('@')
    /** Accounts whose e-mail starts with "admin" are administrators. */
    val admin get() = email.startsWith("admin")
    val role get() = if (admin) "admin" else "member"
    fun json() = obj("id" to id, "name" to name, "email" to email, "role" to role)
}

/** A signed-in session of any site: its cookie value maps to this. */
class Login(val user: User, val site: String) {
    val csrf = hex(16)
    val sid = hex(8)
}

class Session(val id: String, val instance: Int, var directory: String, var model: JSONObject?) {
    var title = "新会话"
    val created = System.currentTimeMillis()
    var updated = created
    var state = "active"
    var generation = 1L
    var keep = false
    var queuePaused = false
    /** Counts the changes of the session's last reply, as its live text reports them. */
    var revision = 0L
    val messages = mutableListOf<JSONObject>()
    /** What the engine waits on the user for, by kind ("permission" or "form"): its requests as the engine lists them, each with an "id". */
    val pending = mapOf("permission" to mutableListOf<JSONObject>(), "form" to mutableListOf<JSONObject>())
    /** The answers taken for them: {id, method, body}. */
    val replies = mutableListOf<JSONObject>()

    /** Adds a message as the engine lists it: a user's text in "text" (files in "attachments"), a reply's in "content"
     *  (a reply still being written has no completion time); returns its id. */
    fun say(role: String, text: String, at: Long = System.currentTimeMillis(), model: JSONObject? = null, files: List<JSONObject> = emptyList(),
            done: Boolean = true): String {
        val message = obj("id" to "msg_${hex(8)}", "role" to role, "sessionID" to id, "time" to obj("created" to at), "model" to model)
        if (role == "user") message.put("text", text).put("attachments", arr(files))
        else message.put("content", arr(listOf(obj("type" to "text", "text" to text)))).getJSONObject("time").also { if (done) it.put("completed", at) }
        messages += message
        return message.getString("id")
    }

    fun json() = obj("id" to id, "title" to title, "location" to obj("directory" to directory), "directory" to directory,
        "time" to obj("created" to created, "updated" to updated), "model" to model,
        "oa_retention" to obj("state" to state, "generation" to generation, "keep" to if (keep) 1 else 0))
}

class Command(val id: Int, val session: Session, var text: String, var files: JSONArray, val clientRequestId: String,
              var paused: Boolean, var position: Int, var model: JSONObject? = null) {
    var status = "queued"
    val createdAt = now()
    var startedAt: String? = null
    var completedAt: String? = null
    var engineMessageId = ""
    /** The engine's end of the run: succeeded, or cancelled when interrupted. */
    var outcome = ""
    /** The reply the engine writes, and the id of the message it grows in. */
    var reply = ""
    var replyId = ""
    var dismissed = false
    fun json() = obj("id" to id, "status" to status, "summary" to text.take(80), "prompt_text" to text, "error_message" to "",
        "finished_seen" to false, "position" to position, "paused" to paused, "created_at" to createdAt,
        "dispatched_at" to startedAt, "started_at" to startedAt, "completed_at" to completedAt, "client_request_id" to clientRequestId,
        "session_id" to session.id, "can_withdraw" to (status == "queued"), "editable_text" to text,
        "files" to arr(files.objects().map { obj("name" to it.optString("name"), "mime" to it.optString("mime"), "size" to decode(it).size) }),
        "images" to arr(files.objects().filter { it.optString("mime").startsWith("image/") }.map { obj("name" to it.optString("name"), "uri" to it.optString("uri")) }),
        "engine_message_id" to engineMessageId, "engine_outcome" to outcome,
        "dispatch_status" to if (status == "queued") "pending" else "dispatched")
}

class Artifact(val id: Int, val session: String, val name: String, val path: String, val bytes: ByteArray) {
    val created = now()
    fun json() = obj("id" to id, "name" to name, "path" to path, "size" to bytes.size, "created_at" to created)
}

fun decode(file: JSONObject): ByteArray = file.optString("uri").takeIf { it.startsWith("data:") && "," in it }
    ?.let { runCatching { Base64.getDecoder().decode(it.substringAfter(',')) }.getOrNull() } ?: ByteArray(0)

class Backend : Dispatcher() {
    val server = MockWebServer()
    /** The origin the projects' SSO hops go through (the identity service's name in ProjectSso). */
    var identityOrigin = "https://oa.example"

    val users = mutableListOf<User>()
    val logins = HashMap<String, Login>()
    /** One-time codes of the SSO hops: code → user. */
    val codes = HashMap<String, User>()
    private var ids = 0
    fun nextId() = ++ids

    // OA / AI backend state
    val sessions = LinkedHashMap<String, Session>()
    val commands = LinkedHashMap<Int, Command>()
    val artifacts = LinkedHashMap<Int, Artifact>()
    val tunnel = HashMap<Int, JSONObject>()
    val notes = LinkedHashMap<Int, JSONObject>()
    val noteOwners = HashMap<Int, Int>()
    val noteReceipts = HashMap<String, Int>()
    val libraries = HashMap<Int, JSONObject>()
    val transfers = HashMap<String, JSONObject>()
    val promptLoads = HashMap<String, JSONObject>()
    val groups = HashMap<String, JSONObject>()
    val viewed = HashMap<String, JSONObject>()
    val skillRefs = HashMap<String, JSONArray>()
    /** The skills each instance's engine has found ({id, name, description}), by instance id. */
    val skills = HashMap<Int, JSONArray>()
    val bindings = HashMap<String, MutableSet<Int>>()
    val sites = Sites(this)

    /** The engine's clock: every 100 ms each running reply grows by a few characters. */
    private var engine: Timer? = null

    fun start(port: Int = 0): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        engine = timer("stand-in engine", daemon = true, period = 100) { synchronized(this@Backend) { write() } }
        return address
    }

    val address get() = "http://127.0.0.1:${server.port}"

    fun stop() {
        engine?.cancel()
        server.shutdown()
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val call = Call(request)
        try {
            route(call)
        } catch (error: Fail) {
            json(obj("error" to obj("message" to error.message)), error.status)
        } catch (error: JSONException) {
            json(obj("error" to obj("message" to "请求格式无效：${error.message}")), 400)
        }
    }

    private fun route(c: Call): MockResponse = when {
        c.path.startsWith("/api/v1/") -> oa(c, c.path.removePrefix("/api/v1"))
        c.path == "/auth/start" -> redirect("https://${c.host.replaceFirst(Regex("^ai\\."), "oa.")}/api/v1/auth/authorize?return=" +
            java.net.URLEncoder.encode("${c.origin}/auth/callback", "UTF-8"))
        c.path == "/auth/callback" -> {
            val user = codes.remove(c.q("code")) ?: fail(401, "授权码无效")
            redirect("/opencode", cookie("__Host-ai_session", signIn(user, c.host)))
        }
        c.path.startsWith("/account") || c.path.startsWith("/admin/") -> sites.apiQuota(c)
        c.path.startsWith("/api/drive") || c.host.startsWith("downloads.drive-host") -> sites.drive(c)
        c.path.startsWith("/api/domain-") -> sites.domain(c)
        c.path.startsWith("/api/") -> sites.common(c) ?: sites.hostSite(c)
        c.path.startsWith("/downloads/") -> sites.release(c)
        else -> page("stand-in ${c.host} ${c.path}")
    }

    fun signIn(user: User, site: String): String = hex(32).also { logins[it] = Login(user, site) }

    /** The session that one of the named cookies carries, or 401. */
    fun login(c: Call, vararg names: String): Login =
        names.firstNotNullOfOrNull { c.cookies[it]?.let(logins::get) } ?: fail(401, "登录已过期，请重新登录")

    /** Writes need the CSRF token of the session. */
    fun checkCsrf(c: Call, login: Login) {
        if (c.method != "GET" && c.csrf != login.csrf) fail(403, "安全校验失败")
    }

    /** Any e-mail and password sign in; the first sign-in of an e-mail creates the account with that password. */
    private fun account(email: String, password: String): User {
        val user = users.firstOrNull { it.email == email } ?: User(nextId(), email, password).also(users::add)
        if (user.password != password) fail(401, "邮箱或密码错误")
        return user
    }

    private fun oa(c: Call, path: String): MockResponse {
        val s = path.trim('/').split('/')
        when (path) {
            "/auth/login" -> return signedIn(c, account(c.body.getString("email").trim().lowercase(), c.body.getString("password")))
            // A WeCom code or ticket stands for the WeCom account of that name.
            "/auth/wecom/sdk-login" -> return signedIn(c, account("${c.body.getString("code")}@wecom", ""))
            "/auth/wecom/app-login" -> return signedIn(c, account("${c.body.getString("ticket")}@wecom", ""))
            "/auth/authorize" -> {
                val back = c.q("return")?.takeIf { it.startsWith("https://") } ?: fail(400, "缺少回跳地址")
                val user = login(c, "ops_session").user
                val code = hex(16).also { codes[it] = user }
                return redirect("$back${if ('?' in back) '&' else '?'}code=$code")
            }
        }
        val login = login(c, "ops_session", "__Host-ai_session")
        checkCsrf(c, login)
        val user = login.user
        return when {
            path == "/auth/me" -> data(obj("user" to user.json(), "csrf_token" to login.csrf))
            path == "/auth/logout" -> { logins.values.remove(login); data(obj("ok" to true)) }
            path == "/auth/remember-device" -> data(obj("remembered" to true))
            path == "/auth/oa-session" && c.method == "GET" -> data(obj("sid" to login.sid))
            path == "/auth/oa-session" -> data(obj("ok" to (c.body.optString("sid") == login.sid)))
            path == "/auth/login-operator" -> data(obj("id" to user.id, "name" to user.name, "role" to user.role,
                "permissions" to obj("prompt_library.manage" to user.admin, "prompt_library.view_personal" to user.admin)))
            s[0] == "opencode-instances" && s.size == 1 -> data(arr(listOf(instance(1, user))))
            s[0] == "opencode-instances" -> instanceCall(c, login, s[1].toIntOrNull() ?: fail(404, "实例不存在"), s.drop(2))
            s[0] == "opencode-requests" -> data(tunnel[s[1].toIntOrNull()] ?: fail(404, "请求不存在"))
            s[0] == "opencode-commands" -> commandCall(c, commands[s[1].toIntOrNull()] ?: fail(404, "命令不存在"), s.drop(2))
            s[0] == "opencode-artifacts" -> artifactCall(c, s.drop(1))
            // The engine's paths, called directly under /api/v1 (move, verify, native MCP status, mkdir).
            s[0] == "api" -> engine(c.method, c.url.toString().substringAfter("/api/v1"), c.body, user,
                sessions[s.getOrNull(2)]?.instance ?: 1).let { (status, body) -> json(body, status) }
            s[0] == "notes" -> notesCall(c, user, s.drop(1))
            s[0] == "prompt-library" -> libraryCall(c, user, s.drop(1))
            s[0] == "servers" -> serversCall(c, user, s.drop(1))
            else -> fail(404, "接口不存在：$path")
        }
    }

    private fun signedIn(c: Call, user: User): MockResponse {
        val token = signIn(user, c.host)
        val login = logins.getValue(token)
        return data(obj("user" to user.json(), "csrf_token" to login.csrf))
            .addHeader("Set-Cookie", cookie("ops_session", token))
    }

    fun workspace(user: User) = "/home/${user.name.replace(Regex("[^A-Za-z0-9_-]"), "_")}"

    /** The employee directories a user may work in: for an administrator, the other users' workspaces. */
    private fun employees(user: User) = if (!user.admin) emptyList() else
        users.filter { it != user }.map { obj("name" to it.name, "path" to workspace(it)) }

    private fun instance(id: Int, user: User): JSONObject {
        val running = commands.values.filter { it.session.instance == id && it.status == "running" }.map { it.session.id }.distinct()
        val queued = commands.values.filter { it.session.instance == id && it.status == "queued" }
        return obj("id" to id, "name" to "本机实例", "slug" to "local", "description" to "stand-in engine (echo)",
            "enabled" to true, "online" to true, "workspace" to workspace(user), "connector_version" to "stand-in",
            "active_session_count" to running.size, "queue_depth" to queued.size, "event_connected" to true,
            "active_session_ids" to arr(running), "work_state_v1" to true, "recent_window_v1" to true,
            "session_list_page_size" to 100, "gpt_progress" to arr(emptyList()))
    }

    private fun session(id: String?) = sessions[id] ?: fail(404, "会话不存在")

    private fun sessionCommands(session: Session) = commands.values.filter { it.session == session && !it.dismissed }

    private fun instanceCall(c: Call, login: Login, id: Int, s: List<String>): MockResponse {
        if (id != 1) fail(404, "实例不存在")
        val user = login.user
        val key = "${user.id}:$id"
        val sessionId = c.q("session_id") ?: c.body.optString("session_id").takeIf { it.isNotBlank() }
        return when (s.firstOrNull()) {
            "requests" -> {
                val (status, body) = engine(c.body.getString("method"), c.body.getString("path"), c.body.optJSONObject("body") ?: JSONObject(), user, id)
                val rid = nextId()
                tunnel[rid] = obj("request_id" to rid, "status" to "done", "response_status" to status, "response" to body)
                data(obj("request_id" to rid, "status" to "queued"))
            }
            "workspace" -> data(obj("path" to workspace(user), "employees" to arr(employees(user)),
                "can_manage_sessions" to true, "can_reply_employees" to true))
            "work-state" -> data(obj("instance" to instance(id, user),
                "commands" to arr(commands.values.filter { it.session.instance == id && it.status in setOf("queued", "running") }.map { it.json() }),
                "session_id" to sessionId, "selected_commands" to arr(sessions[sessionId]?.let(::sessionCommands).orEmpty().map { it.json() }),
                "live_text" to sessions[sessionId]?.let(::liveText), "external_sync" to null))
            "live-text" -> data(obj("live_text" to liveText(session(sessionId))))
            "attention" -> data(arr(emptyList()))
            "model-policy" -> data(obj("disabled_model_keys" to arr(emptyList()), "denied_providers" to arr(emptyList()),
                "provider_allowlists" to JSONObject()))
            "models" -> data(models())
            "sessions" -> {
                val session = session(s.getOrNull(1))
                when (s.getOrNull(2)) {
                    "history-cache" -> data(obj("stale" to false, "messages" to arr(session.messages.takeLast(50).map {
                        obj("id" to it.getString("id"), "role" to it.getString("role"), "raw" to it)
                    }),
                        "has_more" to (session.messages.size > 50)))
                    "diagnostics" -> data(obj("transport" to obj("engine" to arr(emptyList()), "bridge" to arr(emptyList()))))
                    else -> fail(404, "接口不存在")
                }
            }
            "commands" -> if (c.method == "GET") data(arr(sessionCommands(session(sessionId)).map { it.json() })) else send(c, session(sessionId))
            "command-receipts" -> {
                val found = commands.values.firstOrNull { it.session.id == sessionId && it.clientRequestId == c.q("client_request_id") }
                data(obj("command" to found?.let { obj("id" to it.id, "status" to it.status) }, "idempotency_supported" to true,
                    "withdrawn" to (found?.status == "cancelled")))
            }
            "queue" -> {
                val session = session(sessionId)
                session.queuePaused = s.getOrNull(1) == "pause"
                if (!session.queuePaused) { sessionCommands(session).forEach { it.paused = false }; pump(session) }
                data(obj("paused" to session.queuePaused, "session_id" to session.id))
            }
            "failures" -> {
                val failed = sessionCommands(session(sessionId)).filter { it.status == "failed" }
                failed.forEach { it.dismissed = true }
                data(obj("dismissed" to failed.size))
            }
            "session-groups" -> {
                val state = groups.getOrPut(key) { obj("groups" to JSONArray(), "assignments" to JSONObject(), "revision" to 0,
                    "pinned" to JSONObject(), "archived" to JSONObject(), "work_session_ids" to JSONObject(), "todos" to JSONObject()) }
                when {
                    c.method == "GET" -> data(state)
                    s.getOrNull(1) == "todo" -> {
                        val todos = state.getJSONObject("todos")
                        if (c.body.optBoolean("todo")) todos.put(c.body.getString("session_id"), true) else todos.remove(c.body.getString("session_id"))
                        state.put("revision", state.getInt("revision") + 1); data(state)
                    }
                    else -> {
                        if (c.body.has("revision") && c.body.optInt("revision") != state.getInt("revision")) fail(409, "分组已在别处修改，请刷新")
                        listOf("groups", "assignments", "pinned", "archived").filter(c.body::has).forEach { state.put(it, c.body.get(it)) }
                        state.put("revision", state.getInt("revision") + 1); data(state)
                    }
                }
            }
            "completion-state" -> {
                val seen = viewed.getOrPut(key) { JSONObject() }
                if (c.method != "GET") c.body.optJSONObject("viewed")?.let { v -> v.keys().forEach { seen.put(it, v.get(it)) } }
                val completed = JSONObject()
                sessions.values.filter { it.instance == id }.forEach { session ->
                    sessionCommands(session).lastOrNull { it.status == "done" }?.let { completed.put(session.id, it.id.toString()) }
                }
                data(obj("initialized" to true, "viewed" to seen, "completed" to completed))
            }
            "retention" -> if (c.method == "GET") data(obj("items" to arr(sessions.values.filter { it.instance == id }
                .map { obj("session_id" to it.id, "state" to it.state, "generation" to it.generation) }))) else {
                val session = session(sessionId)
                if (c.body.optLong("generation", session.generation) != session.generation) fail(409, "会话状态已变化，请刷新后再试")
                when (c.body.getString("action")) {
                    "trash" -> session.state = "trash"
                    "restore" -> session.state = "active"
                    "keep" -> session.keep = true
                    "unkeep" -> session.keep = false
                    else -> fail(400, "未知操作")
                }
                session.generation++
                data(obj("session_id" to session.id, "state" to session.state, "generation" to session.generation, "keep" to session.keep))
            }
            "artifacts" -> data(arr(artifacts.values.filter { it.session == sessionId }.map { it.json() }))
            "skill-references" -> {
                val refs = skillRefs.getOrPut(key) { JSONArray() }
                val path = c.body.optString("path")
                when (c.method) {
                    "POST" -> if (refs.objects().none { it.optString("path") == path }) refs.put(obj("name" to c.body.getString("name"), "path" to path))
                    "DELETE" -> refs.objects().indexOfFirst { it.optString("path") == path }.takeIf { it >= 0 }?.let(refs::remove)
                }
                data(refs)
            }
            "prompt-loads" -> if (c.method == "GET") data(promptLoads[c.q("request_id")] ?: fail(404, "未找到载入记录")) else promptLoad(c, user)
            "server-bindings" -> {
                val bound = bindings.getOrPut("$id:$sessionId") { mutableSetOf() }
                if (c.method == "DELETE") {
                    val server = c.body.getInt("server_id")
                    data(obj("unbound" to bound.remove(server), "server_id" to server, "session_id" to sessionId))
                } else data(obj("server_ids" to arr(bound)))
            }
            else -> fail(404, "接口不存在")
        }
    }

    private fun liveText(session: Session): JSONObject? = session.messages.lastOrNull { it.optString("role") == "assistant" }?.let {
        obj("message_id" to it.getString("id"), "text" to it.getJSONArray("content").getJSONObject(0).getString("text"),
            "reasoning" to "", "done" to it.getJSONObject("time").has("completed"), "revision" to session.revision, "gap" to false,
            "updated_at" to Instant.ofEpochMilli(session.updated).toString())
    }

    private fun send(c: Call, session: Session): MockResponse {
        val requestId = c.body.optString("client_request_id")
        commands.values.firstOrNull { requestId.isNotBlank() && it.clientRequestId == requestId && it.session == session }?.let { return data(it.json()) }
        val prompt = c.body.getJSONObject("prompt")
        val command = Command(nextId(), session, prompt.optString("text"), prompt.optJSONArray("files") ?: JSONArray(), requestId,
            c.body.optBoolean("paused"), sessionCommands(session).count { it.status == "queued" } + 1, session.model)
        commands[command.id] = command
        if (c.body.optString("mode") == "immediate") run(command) else pump(session)
        return data(command.json())
    }

    /** Starts the session's next queued command once nothing runs there, unless its queue or the command is paused. */
    private fun pump(session: Session) {
        if (session.queuePaused || sessionCommands(session).any { it.status == "running" }) return
        sessionCommands(session).filter { it.status == "queued" && !it.paused }.minByOrNull { it.position }?.let(::run)
    }

    /** The echo engine: the prompt and its files become the user's message, the reply is computed from them and then written
     *  out a few characters at a time ([write]). */
    private fun run(command: Command) {
        val session = command.session
        command.status = "running"; command.startedAt = now()
        val at = System.currentTimeMillis()
        val files = command.files.objects()
        // The command's engine message is the user's message it became.
        command.engineMessageId = session.say("user", command.text, at, files = files)
        files.forEach { file ->
            val artifact = Artifact(nextId(), session.id, file.optString("name"), "${session.directory}/${file.optString("name")}", decode(file))
            artifacts[artifact.id] = artifact
        }
        command.reply = buildString {
            append("收到（${command.text.length} 字）：").append(command.text)
            if (files.isNotEmpty()) append("\n附件：").append(files.joinToString("、") { it.optString("name") })
        }
        command.replyId = session.say("assistant", "", at, command.model, done = false)
        if (session.title == "新会话" && command.text.isNotBlank()) session.title = command.text.lineSequence().first().take(30)
        session.updated = at; session.revision++
    }

    /** One tick of the engine: each running reply grows by six characters; a complete one finishes its command. */
    private fun write() = commands.values.filter { it.status == "running" }.forEach { command ->
        val content = reply(command).getJSONArray("content").getJSONObject(0)
        val text = command.reply.take(content.getString("text").length + 6)
        content.put("text", text)
        command.session.updated = System.currentTimeMillis(); command.session.revision++
        if (text == command.reply) finish(command, "succeeded")
    }

    private fun reply(command: Command) = command.session.messages.first { it.getString("id") == command.replyId }

    /** Ends a running command with the engine's outcome; its reply stays as far as it got. The queue then moves on. */
    private fun finish(command: Command, outcome: String) {
        val session = command.session
        reply(command).getJSONObject("time").put("completed", System.currentTimeMillis())
        command.status = "done"; command.outcome = outcome; command.completedAt = now()
        session.revision++
        pump(session)
    }

    private fun commandCall(c: Call, command: Command, s: List<String>): MockResponse {
        if (s.firstOrNull() == "edit") return data(obj("id" to command.id, "editable_text" to command.text,
            "editable_files" to arr(command.files.objects().map { obj("name" to it.optString("name"), "mime" to it.optString("mime"), "size" to decode(it).size) }),
            "editable_model" to command.model))
        if (c.method == "DELETE") {
            if (command.status != "queued") fail(409, "命令已开始执行，不能撤回")
            command.status = "cancelled"
            return data(command.json())
        }
        if (command.status != "queued") fail(409, "命令已不在队列中")
        val queue = sessionCommands(command.session).filter { it.status == "queued" }.sortedBy { it.position }
        when (c.body.getString("action")) {
            "now" -> run(command)
            "up", "down" -> {
                val index = queue.indexOf(command)
                val other = queue.getOrNull(if (c.body.getString("action") == "up") index - 1 else index + 1)
                if (other != null) { val p = other.position; other.position = command.position; command.position = p }
            }
            "edit" -> {
                command.text = c.body.optString("text", command.text)
                // The app sends the files it keeps by name and type: the command keeps those of its own.
                c.body.optJSONArray("files")?.objects()?.map { it.optString("name") }?.let { kept ->
                    command.files = arr(command.files.objects().filter { it.optString("name") in kept })
                }
                c.body.optJSONObject("model")?.let { command.model = it }
            }
            else -> fail(400, "未知操作")
        }
        return data(command.json())
    }

    private fun artifactCall(c: Call, s: List<String>): MockResponse {
        if (s[0] == "batch-delete") {
            val ids = c.body.getJSONArray("ids").strings().mapNotNull { it.toIntOrNull() }
            if (!c.body.optBoolean("confirm")) fail(400, "需要确认")
            return data(obj("deleted" to ids.count { artifacts.remove(it) != null }))
        }
        val artifact = artifacts[s[0].toIntOrNull()] ?: fail(404, "产物不存在")
        if (s.getOrNull(1) == "download") return MockResponse().setHeader("Content-Type", "application/octet-stream")
            .setBody(okio.Buffer().write(artifact.bytes))
        if (c.method != "DELETE" || !c.body.optBoolean("confirm")) fail(400, "需要确认")
        artifacts.remove(artifact.id)
        return data(obj("deleted" to true, "id" to artifact.id))
    }

    fun models() = arr(listOf(obj("id" to "echo", "providerID" to "stand-in", "name" to "Echo", "enabled" to true, "status" to "active",
        "variants" to arr(listOf("low", "high")), "capabilities" to obj("input" to arr(listOf("text", "image"))))))

    /** The engine behind the instance tunnel: answers with (status, body) as the engine would. */
    private fun engine(method: String, target: String, body: JSONObject, user: User, instance: Int): Pair<Int, JSONObject> = try {
        val url = okhttp3.HttpUrl.Builder().scheme("http").host("engine").build().resolve(target) ?: fail(400, "路径无效")
        val s = url.pathSegments
        fun ok(value: Any?) = 200 to obj("data" to (value ?: JSONObject()))
        when {
            url.encodedPath == "/api/fs/mkdir" -> {
                val path = body.getString("path")
                val allowed = listOf(workspace(user)) + employees(user).map { it.getString("path") }
                if (allowed.none { path == it || path.startsWith("$it/") }) fail(403, "只能在个人或员工的工作目录内创建")
                ok(obj("path" to path))
            }
            url.encodedPath == "/api/model" -> ok(models())
            url.encodedPath == "/api/agent" -> ok(arr(listOf(obj("name" to "build"))))
            url.encodedPath == "/api/skill" -> ok(skills[instance] ?: JSONArray())
            url.encodedPath == "/api/session" && method == "POST" -> {
                val session = Session("ses_${hex(12)}", instance, body.getJSONObject("location").getString("directory"), body.optJSONObject("model"))
                sessions[session.id] = session
                ok(session.json())
            }
            url.encodedPath == "/api/session" -> {
                // Trashed sessions are listed too (their oa_retention says so): the app's trash view is built from this list.
                val all = sessions.values.filter { it.instance == instance }.sortedByDescending { it.updated }
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 100
                val from = url.queryParameter("cursor")?.toIntOrNull() ?: 0
                val next = (from + limit).takeIf { it < all.size }?.toString()
                200 to obj("data" to arr(all.drop(from).take(limit).map { it.json() }), "cursor" to next)
            }
            s.size >= 3 && s[0] == "api" && s[1] == "session" -> {
                val session = session(s[2])
                when (s.getOrNull(3)) {
                    null -> when (method) {
                        "PATCH" -> { body.optString("title").takeIf { it.isNotBlank() }?.let { session.title = it }; ok(session.json()) }
                        "DELETE" -> { sessions.remove(session.id); ok(obj("deleted" to true)) }
                        else -> ok(session.json())
                    }
                    "message" -> if (s.size > 4) ok(session.messages.firstOrNull { it.getString("id") == s[4] } ?: fail(404, "消息不存在")) else {
                        val all = session.messages.reversed()
                        val limit = url.queryParameter("limit")?.toIntOrNull() ?: 50
                        val from = url.queryParameter("cursor")?.toIntOrNull() ?: 0
                        200 to obj("data" to arr(all.drop(from).take(limit)), "cursor" to (from + limit).takeIf { it < all.size }?.toString())
                    }
                    "model" -> { session.model = body.getJSONObject("model"); ok(session.json()) }
                    "interrupt" -> {
                        sessionCommands(session).filter { it.status == "running" }.forEach { finish(it, "cancelled") }
                        ok(obj("interrupted" to true))
                    }
                    "move" -> { session.directory = body.getString("directory"); ok(session.json()) }
                    "permission", "form" -> {
                        val pending = session.pending.getValue(s[3])
                        // A reply (POST …/{id}/reply) or a refusal (DELETE …/{id}) is taken once; the request then leaves the list.
                        val asked = s.getOrNull(4)?.let { id -> pending.firstOrNull { it.optString("id") == id } ?: fail(404, "请求已失效") }
                        if (asked == null) ok(arr(pending)) else {
                            pending.remove(asked)
                            session.replies += obj("id" to asked.getString("id"), "method" to method, "body" to body)
                            ok(true)
                        }
                    }
                    "archive-backfill" -> ok(obj("next" to null, "failed" to 0, "archived" to artifacts.values.count { it.session == session.id }))
                    // No native MCP server is configured in the stand-in's directories.
                    "native-admin" -> ok(obj("directory" to session.directory, "observed_at" to now(), "scope" to "session",
                        "items" to JSONArray(), "truncated" to false))
                    else -> fail(404, "引擎接口不存在")
                }
            }
            else -> fail(404, "引擎接口不存在：${url.encodedPath}")
        }
    } catch (error: Fail) {
        error.status to obj("error" to obj("message" to error.message))
    }

    private fun notesCall(c: Call, user: User, s: List<String>): MockResponse {
        val mine = notes.values.filter { noteOwners[it.getInt("id")] == user.id }
        fun create(): JSONObject {
            val id = nextId()
            val note = obj("id" to id, "title" to c.body.optString("title"), "body" to c.body.optString("body"),
                "pinned" to c.body.optInt("pinned"), "version" to 1, "created_at" to now(), "updated_at" to now())
            notes[id] = note; noteOwners[id] = user.id
            c.body.optString("client_request_id").takeIf { it.isNotBlank() }?.let { noteReceipts["${user.id}:$it"] = id }
            return note
        }
        return when {
            s.isEmpty() && c.method == "POST" ->
                data(noteReceipts["${user.id}:${c.body.optString("client_request_id")}"]?.let(notes::get) ?: create())
            s.isEmpty() -> {
                val query = c.q("q").orEmpty()
                val found = mine.filter { query.isBlank() || query in it.getString("title") || query in it.getString("body") }
                    .sortedWith(compareByDescending<JSONObject> { it.getInt("pinned") }.thenByDescending { it.getString("updated_at") })
                val size = c.q("page_size")?.toIntOrNull() ?: 20
                val number = c.q("page")?.toIntOrNull() ?: 1
                data(obj("items" to arr(found.drop((number - 1) * size).take(size)), "total" to found.size, "page" to number,
                    "page_size" to size, "has_more" to (number * size < found.size)))
            }
            s[0] == "create-receipts" -> data(obj("note" to noteReceipts["${user.id}:${c.q("client_request_id")}"]?.let(notes::get)))
            else -> {
                val note = mine.firstOrNull { it.getInt("id").toString() == s[0] } ?: fail(404, "记事不存在或已删除")
                when (c.method) {
                    "DELETE" -> { notes.remove(note.getInt("id")); data(obj("deleted" to true, "id" to note.getInt("id"))) }
                    "PATCH" -> {
                        if (c.body.has("version") && c.body.getInt("version") != note.getInt("version")) fail(409, "记事已在别处修改")
                        listOf("title", "body", "pinned").filter(c.body::has).forEach { note.put(it, c.body.get(it)) }
                        note.put("version", note.getInt("version") + 1).put("updated_at", now())
                        data(note)
                    }
                    else -> data(note)
                }
            }
        }
    }

    private fun library(owner: Int) = libraries.getOrPut(owner) { obj("version" to 1, "groups" to JSONArray(), "templates" to JSONArray()) }

    private fun libraryCall(c: Call, user: User, s: List<String>): MockResponse {
        fun allowed(owner: Int) = if (owner == 0) c.method == "GET" || user.admin else owner == user.id || user.admin
        return when (s.firstOrNull()) {
            null -> {
                val owner = c.q("owner_id")?.toIntOrNull() ?: fail(400, "缺少归属")
                if (!allowed(owner)) fail(403, "没有模板库权限")
                val current = library(owner)
                if (c.method == "PUT") {
                    if (c.body.getInt("version") != current.getInt("version")) fail(409, "模板库已在别处修改，请刷新")
                    listOf("groups", "templates").filter(c.body::has).forEach { current.put(it, c.body.get(it)) }
                    current.put("version", current.getInt("version") + 1)
                }
                data(current)
            }
            "operators", "owners" -> data(arr(users.map { obj("id" to it.id, "name" to it.name) }))
            "transfer-targets" -> data(arr(users.map { obj("owner_id" to it.id, "name" to it.name) }))
            "transfers" -> if (c.method == "GET") data(transfers[c.q("request_id")] ?: obj("completed" to false)) else {
                if (!user.admin) fail(403, "仅管理员可转移模板")
                transfers[c.body.getString("request_id")]?.let { return data(it) }
                val source = library(c.body.getInt("source_owner_id"))
                val target = library(c.body.getInt("target_owner_id"))
                if (c.body.getInt("source_version") != source.getInt("version") || c.body.getInt("target_version") != target.getInt("version"))
                    fail(409, "模板库版本已变化，请刷新")
                val templates = source.getJSONArray("templates")
                val index = templates.objects().indexOfFirst { it.getString("id") == c.body.getString("template_id") }
                if (index < 0) fail(404, "模板不存在")
                val moved = templates.getJSONObject(index).put("group_id", c.body.getString("target_group_id"))
                templates.remove(index)
                target.getJSONArray("templates").put(moved)
                source.put("version", source.getInt("version") + 1)
                target.put("version", target.getInt("version") + 1)
                val receipt = copy(c.body).put("completed", true)
                transfers[c.body.getString("request_id")] = receipt
                data(receipt)
            }
            else -> fail(404, "接口不存在")
        }
    }

    /** Loads a template's steps into a session's queue (replace / queue) or clears the queue. */
    private fun promptLoad(c: Call, user: User): MockResponse {
        val requestId = c.body.getString("request_id")
        promptLoads[requestId]?.let { return data(it) }
        val session = session(c.body.getString("session_id"))
        val mode = c.body.getString("mode")
        if (mode in setOf("replace", "clear")) sessionCommands(session).filter { it.status == "queued" }.forEach { it.status = "cancelled" }
        val created = mutableListOf<Int>()
        if (mode != "clear") {
            val owner = c.body.getInt("library_owner_id")
            val template = library(owner).getJSONArray("templates").objects().firstOrNull { it.getString("id") == c.body.optString("template_id") }
                ?: fail(404, "模板不存在")
            val models = c.body.optJSONArray("step_models")
            template.getJSONArray("steps").strings().forEachIndexed { index, step ->
                val command = Command(nextId(), session, step, JSONArray(), "", false,
                    sessionCommands(session).count { it.status == "queued" } + 1,
                    models?.optJSONObject(index) ?: c.body.optJSONObject("default_model") ?: session.model)
                commands[command.id] = command; created += command.id
            }
        }
        val receipt = obj("request_id" to requestId, "mode" to mode, "library_owner_id" to c.body.optInt("library_owner_id"),
            "session_id" to session.id, "command_ids" to arr(created))
        promptLoads[requestId] = receipt
        pump(session)
        return data(receipt)
    }

    private fun serversCall(c: Call, user: User, s: List<String>): MockResponse {
        if (s.isEmpty()) return data(obj("items" to arr(sites.hostServers.map { server ->
            obj("id" to server.getInt("num_id"), "host_id" to server.getInt("num_id"), "name" to server.getString("name"),
                "host" to server.getString("host"), "port" to server.getInt("port"), "ssh_user" to server.optString("ssh_user"),
                "root" to "/", "container" to false, "enabled" to true, "status" to if (server.optString("status") == "error") "error" else "ready",
                "parent_server_id" to null, "container_name" to "", "group_name" to server.optString("group_name"), "group_sort" to 0,
                "region" to server.optString("region"), "owner_id" to user.id, "checked_at" to server.optLong("checked_at"),
                "projects" to server.optJSONArray("projects"))
        })))
        val server = sites.hostServers.firstOrNull { it.getInt("num_id").toString() == s[0] } ?: fail(404, "服务器不存在")
        val id = server.getInt("num_id")
        return when (s.getOrNull(1)) {
            "bind" -> {
                bindings.getOrPut("${c.body.getInt("instance_id")}:${c.body.getString("session_id")}") { mutableSetOf() } += id
                data(obj("host_id" to id, "text" to "服务器 ${server.getString("name")}（Host 编号 $id）：${server.optString("ssh_user")}@${server.getString("host")}:${server.getInt("port")}"))
            }
            "retry" -> { sites.checkServer(server); data(obj("queued" to true)) }
            else -> fail(404, "接口不存在")
        }
    }
}

/** Starts the stand-in: `main [port]` prints its address and serves until stopped. */
fun main(args: Array<String>) {
    val backend = Backend()
    val address = backend.start(args.firstOrNull()?.toInt() ?: 0)
    println("stand-in backend at $address  (run the app with -Doa.sites=$address and server address $address)")
    Thread.currentThread().join()
}
