/*
 * Wraps the OA backend's /api/v1 HTTP interface in blocking OkHttp calls that return org.json
 * values. Most calls go through request() and execute(): request() pins an auth snapshot (site,
 * cookie, CSRF token, epoch) onto the OkHttp request as a tag. execute() checks that snapshot
 * before sending and again after reading, so a reply meant for an older login is dropped and can
 * never clear a newer one. Engine operations go through an instance tunnel: a POST to
 * /opencode-instances/{id}/requests returns a request_id, and waitRequest polls
 * /opencode-requests/{id} until the reply is done, failed, cancelled or the deadline passes. Login
 * splits between the independent AI site, handled by DirectAiLogin, and the ordinary site, where
 * the ops_session cookie and csrf_token are read from the login reply.
 */
package com.syvitra.oa.ai

import com.syvitra.oa.ai.projects.ProjectTransport
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** OA 后端客户端；使用 OkHttpClient 并接受已有 Set-Cookie。 */
class Api(
    private val settings: Settings,
    private val suppliedClient: OkHttpClient? = null,
) {
    /**
     * Media type for every JSON body built here, including the "{}" that request() sends when no
     * body is given.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * A client passed in by the caller takes precedence. Otherwise all Api instances share the
     * companion client and its connection settings.
     */
    private val client: OkHttpClient = suppliedClient ?: sharedClient
    /**
     * Holds the instance scope key (site|key|epoch|instanceId) paired with a directory whose mkdir
     * the engine confirmed. engineCreateSession can then skip mkdir on later creates for the same
     * scope. It is reset to null whenever a create or mkdir is definitely rejected.
     */
    private var preparedCreateDirectory: Pair<String, String>? = null
    /**
     * Per-Api catalog cache that engineModels fills. engineModels empties all of it when refresh
     * is true.
     */
    private val modelCatalogCache = ModelCatalogCache()

    /**
     * Builds on settings.baseUrl, not on a snapshot site. Only weComAuthorizeUrl uses it.
     */
    private fun url(path: String): String {
        return "${settings.baseUrl}/api/v1$path"
    }

    fun httpClient(): OkHttpClient = client
    fun baseUrl(): String = settings.baseUrl
    /**
     * mkdirs() is called on every access and its result is ignored, so an existing folder is
     * simply reused.
     */
    fun downloadDir(): File = File(System.getProperty("java.io.tmpdir"), "oa-app-update").apply { mkdirs() }

    /**
     * Absolute http(s) URLs pass through unchanged. Anything else is appended verbatim to baseUrl,
     * so a relative value must start with "/": "/files/a" becomes "${baseUrl}/files/a".
     */
    fun resolve(value: String): String =
        if (value.startsWith("http://") || value.startsWith("https://")) value else "${settings.baseUrl}$value"

    /**
     * Builds the URL from scope.site rather than the live baseUrl, so a request stays bound to the
     * identity it was prepared for. The default scope is a snapshot taken at call time.
     */
    private fun request(
        method: String,
        path: String,
        body: String?,
        scope: Settings.AuthSnapshot = settings.snapshot(),
    ): Request {
        // Runs before any header is built. Whatever it throws reaches the caller unchanged.
        DirectConnections.requireBusinessSite(scope.site)
        // On the AI site, a stored cookie that DirectConnections.cookie cannot map for that site
        // is unusable there. The snapshot is cleared (only if still current) and a 401 is thrown,
        // so the old credential is never sent.
        if (DirectConnections.isAI(scope.site) && !scope.cookie.isNullOrBlank() &&
            DirectConnections.cookie(scope.cookie, scope.site) == null) {
            settings.clearIfCurrent(scope)
            throw OaException(401, "independent_login_required", "独立AI需要重新统一登录；没有转发旧OA凭据")
        }
        val builder = Request.Builder()
            .url("${scope.site}/api/v1$path")
            .tag(Settings.AuthSnapshot::class.java, scope)
        // Only the AI site's /auth/oa-session call carries the activity marker and the AI Origin
        // header.
        if (DirectConnections.isAI(scope.site) && path == "/auth/oa-session") {
            builder.header("X-OA-Session-Activity", "1").header("Origin", DirectConnections.AI)
        }
        // Paths that HostServerProtocol.applies() accepts are marked with a fixed host-identity
        // version header.
        if (HostServerProtocol.applies(path)) builder.header("X-OA-Host-Identity", "host-num-id-v1")
        scope.cookie?.takeIf(String::isNotBlank)?.let{cookie->
            val authorized = if (DirectConnections.isAI(scope.site)) DirectConnections.cookie(cookie, scope.site)!! else cookie
            builder.header("Cookie", authorized)
        }
        // The CSRF token goes only on state-changing methods, and only when the snapshot has one.
        if (method != "GET" && scope.csrf.isNotBlank()) builder.header("X-CSRF-Token", scope.csrf)
        // GET ignores this body. DELETE and every other method always send JSON, so a call without
        // a body still posts "{}".
        val requestBody = (body ?: "{}").toRequestBody(jsonMedia)
        when (method) {
            "GET" -> builder.get()
            "DELETE" -> builder.delete(requestBody)
            else -> builder.method(method, requestBody)
        }
        return builder.build()
    }

    /**
     * Only downloadArtifact uses this. Each Set-Cookie header is cut to its name=value part before
     * the check.
     */
    private fun applyCookies(response: Response) {
        // Responses without a snapshot tag change no cookies.
        val scope = response.request.tag(Settings.AuthSnapshot::class.java) ?: return
        response.headers("Set-Cookie").forEach{header->
            val cookie = header.substringBefore(';')
            // A cookie is accepted only if DirectConnections.cookie maps it for the request's site
            // and it differs from the stored session cookie, so an unchanged cookie is not written
            // again.
            if (DirectConnections.cookie(cookie, scope.site) != null && cookie != settings.sessionCookie) {
                settings.acceptCookie(scope, cookie)
            }
        }
    }

    /**
     * Sends a prepared request and returns the raw body text on 2xx. It also maps network errors,
     * 401 expiry and other HTTP failures to exceptions, and stores a refreshed session cookie.
     */
    private fun execute(request: Request, timeoutMs: Long? = null): String {
        val scope = request.tag(Settings.AuthSnapshot::class.java) ?: settings.snapshot()
        // Checked before sending, so nothing goes out under a snapshot that is no longer the
        // current login.
        if (!settings.isCurrent(scope)) throw OaException(0, "stale_identity", "登录身份已变化，操作未发送")
        val call = client.newCall(request)
        // An explicit timeout wins and is floored at 1 ms. Without one, GET polls of
        // /opencode-requests/ and work-state get a 15 s whole-call limit. Every other request
        // relies on the client's 20 s connect and 180 s read/write timeouts.
        timeoutMs?.let { call.timeout().timeout(it.coerceAtLeast(1), TimeUnit.MILLISECONDS) }
            ?: run {
                val path=request.url.encodedPath
                if (request.method=="GET"&&(
                        path.contains("/opencode-requests/")||path.endsWith("/work-state")
                    )){
                    call.timeout().timeout(15,TimeUnit.SECONDS)
                }
            }
        // I/O failures during the call become OaException or InterruptedException through
        // networkFailure.
        val response = try { call.execute() } catch (error: IOException) { throw networkFailure(error) }
        return response.use {
            // The body is read fully before any status handling, so a failure while reading is
            // mapped the same way as a failure while connecting.
            val text = try { it.body?.string().orEmpty() } catch (error: IOException) { throw networkFailure(error) }
            // Checked again after reading, because the login can change while a slow call is in
            // flight.
            if (!settings.isCurrent(scope)) throw OaException(0, "stale_identity", "登录身份已变化，已忽略旧请求")
            // 任一安全边界变化后，旧代回包只能被丢弃；不能再用 401 清掉新身份。
            if (it.code == 401) {
                // A 401 from any path other than /auth/me, sent with a cookie, is confirmed by
                // probing /auth/me. A 401 from /auth/me itself, or with no cookie, counts as
                // expired at once.
                val expired = if (request.url.encodedPath != "/api/v1/auth/me" && !scope.cookie.isNullOrBlank()) {
                    confirmOaExpired(scope)
                } else true
                // The probe takes time, so the identity is checked again before anything is
                // cleared.
                if (!settings.isCurrent(scope)) throw OaException(0, "stale_identity", "登录身份已变化，已忽略旧请求")
                // If the probe does not return 401 (other status, network error, stale snapshot),
                // the login is kept. The caller is told the outcome of its own request is unknown.
                if (!expired) throw OaException(0, "auth_check_unconfirmed", "服务身份校验暂未完成，已保留登录状态；请稍后刷新。已提交的操作请先核验结果，不要重复发送。")
                // Confirmed expiry clears only this snapshot's login, then reports 401 with the
                // server's message or the fallback text.
                settings.clearIfCurrent(scope)
                throw OaException(401, "unauthenticated", readableError(text, it.code, "登录已过期，请重新登录"))
            }
            // Other non-2xx statuses carry the HTTP code and an empty error code.
            if (!it.isSuccessful) throw OaException(it.code, "", readableError(text, it.code, "请求失败（${it.code}）"))
            // Of all Set-Cookie headers, only the last one that DirectConnections.cookie maps for
            // the site is kept. The result is null when none qualify.
            val cookie = it.headers("Set-Cookie")
                .mapNotNull{value->DirectConnections.cookie(value, scope.site)}
                .lastOrNull()
            // The cookie is passed even when null. A false return means the identity changed, and
            // the successful body is discarded.
            if (!settings.acceptCookie(scope, cookie)) throw OaException(0, "stale_identity", "登录身份已变化")
            // The raw text is returned, and callers parse it through ResponseData.
            text
        }
    }

    /**
     * Returns true only when the probe itself gets a 401. Any exception, other status or stale
     * snapshot gives false. The probe bypasses execute(), so it neither recurses into 401 handling
     * nor accepts cookies.
     */
    private fun confirmOaExpired(scope: Settings.AuthSnapshot): Boolean {
        if (!settings.isCurrent(scope)) return false
        return runCatching {
            val probe = client.newCall(request("GET", "/auth/me", null, scope))
            // A short 6 s limit keeps the confirmation from adding a long wait to the failing
            // call.
            probe.timeout().timeout(6, TimeUnit.SECONDS)
            probe.execute().use { it.code == 401 }
        }.getOrDefault(false)
    }

    /**
     * Maps in this order: attachment read errors, then a thread interrupt (returned as
     * InterruptedException for the caller to throw), then InterruptedIOException such as an OkHttp
     * call timeout as read_timeout, which waitRequest retries. Everything else becomes
     * network_error.
     */
    private fun networkFailure(error: IOException): Exception =
        if (error is AttachmentUploadException)
            OaException(0, "attachment_read_failed", error.message ?: "附件原件读取失败")
        else if (Thread.currentThread().isInterrupted) InterruptedException("读取已取消")
        else OaException(0, if (error is InterruptedIOException) "read_timeout" else "network_error",
            "网络连接失败，请检查网络或服务器地址后重试")

    /**
     * Reads error.message from a body shaped like {"error":{"message":"..."}}. Non-JSON, a missing
     * object or a blank message all yield the fallback.
     */
    private fun readableError(text: String, status: Int, fallback: String): String = try {
        JSONObject(text).optJSONObject("error")?.optString("message")?.takeIf(String::isNotBlank) ?: fallback
    } catch (_: Exception) { fallback }

    /**
     * Uses a fresh snapshot of the current login. A null body becomes "{}" in request().
     */
    internal fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        ResponseData.objectValue(execute(request(method, path, body?.toString())))

    /**
     * Same as call() but pinned to the given identity, with an optional per-call timeout passed to
     * execute().
     */
    internal fun callAs(
        identity: Settings.AuthSnapshot, method: String, path: String, body: JSONObject? = null,
        timeoutMs: Long? = null,
    ): JSONObject =
        ResponseData.objectValue(execute(request(method, path, body?.toString(), identity), timeoutMs))

    internal fun listAs(identity: Settings.AuthSnapshot, path: String): JSONArray =
        ResponseData.listValue(execute(request("GET", path, null, identity)))

    /**
     * Variant for non-GET methods whose reply is a list.
     */
    internal fun listAs(
        identity: Settings.AuthSnapshot, path: String, method: String, body: JSONObject? = null,
    ): JSONArray =
        ResponseData.listValue(execute(request(method, path, body?.toString(), identity)))

    /**
     * Lists are unwrapped by ResponseData.listValue.
     */
    fun list(path: String): JSONArray = ResponseData.listValue(execute(request("GET", path, null)))

    fun login(email: String, password: String): JSONObject {
        val body = JSONObject()
            .put("email", email.trim().lowercase(Locale.ROOT)).put("password", password)
        return authenticate("/auth/login", body)
    }

    /** 准备登出；返回的函数负责发送登出请求。 */
    fun prepareLogout(): () -> Unit {
        val scope = settings.snapshot()
        // Built before the local state is cleared, so this prebuilt request still carries the
        // captured cookie and CSRF token.
        val request = request("POST", "/auth/logout", "{}")
        // For the AI site, nothing local changes until the action runs. Its logout POST must
        // succeed before endIndependentSession, and errors propagate to whoever invokes it.
        if (DirectConnections.isAI(scope.site)) return {
            callAs(scope, "POST", "/auth/logout", JSONObject())
            settings.endIndependentSession(scope)
        }
        // For other sites, the local login is dropped immediately. The returned action only
        // notifies the server and swallows any failure.
        settings.clearIfCurrent(scope)
        return {
            runCatching {
                client.newCall(request).execute().close()
            }
        }
    }

    /**
     * Runs both steps synchronously on the calling thread.
     */
    fun logout() = prepareLogout().invoke()

    /**
     * The role is written only if the snapshot is still current. A missing user or role stores an
     * empty string.
     */
    fun me(): JSONObject {
        val scope = settings.snapshot()
        return callAs(scope, "GET", "/auth/me").also{response->
            if (settings.isCurrent(scope)) {
                settings.accountRole = response.optJSONObject("user")?.optString("role").orEmpty()
            }
        }
    }

    /** 记住当前设备；独立AI先续期统一身份，再回写会话凭据。 */
    fun rememberDevice(owner: Settings.AuthSnapshot = settings.snapshot()): JSONObject {
        if (DirectConnections.isAI(owner.site)) {
            if (!settings.isCurrent(owner)) throw OaException(0, "stale_identity", "登录身份已变化")
            val uid = owner.key.substringAfterLast(":uid:", "").toIntOrNull()
                ?: return JSONObject().put("remembered", false)
            val identity = settings.identity(uid)
                ?: return JSONObject().put("remembered", false)
            // A failed renewal is reported as 503 while the AI login is kept. The renewed identity
            // is saved only if owner is still current.
            val renewed = try {
                DirectAiLogin.renewIdentity(identity, client)
            } catch (_: Exception) {
                throw OaException(503, "identity_renew_unconfirmed", "统一身份续期暂未确认，已保留独立AI登录状态")
            }
            if (!settings.saveIdentityIfCurrent(owner, renewed)) {
                throw OaException(0, "stale_identity", "登录身份已变化")
            }
            // The sid read from /auth/oa-session is posted back under a fresh snapshot. That
            // snapshot must still match owner's site, key and epoch; other fields such as the
            // cookie may have changed during renewal.
            val source = callAs(owner, "GET", "/auth/oa-session").optString("sid")
            if (source.isBlank()) error("独立AI身份回执不完整")
            val scope = settings.snapshot()
            if (scope.site != owner.site || scope.key != owner.key || scope.epoch != owner.epoch)
                throw OaException(0, "stale_identity", "登录身份已变化")
            callAs(scope, "POST", "/auth/oa-session",
                JSONObject().put("sid", source))
            // The result reflects the renewed identity's remembered flag, not the POST reply.
            return JSONObject().put("remembered", renewed.remembered)
        }
        // The ordinary site simply asks the backend to remember the device under owner.
        return callAs(owner, "POST", "/auth/remember-device", JSONObject())
    }

    /** 用本地保存的统一身份续接独立AI连接。 */
    internal fun resumeIndependentConnection(): JSONObject {
        val uid = settings.pendingIndependentUid
        val identity = settings.identity(uid) ?: throw OaException(401, "identity_login_required",
            "请使用统一登录续接独立AI；原草稿与未确认请求已保留")
        val scope = settings.beginAuthentication()
        check(DirectConnections.isAI(scope.site))
        val result = DirectAiLogin.exchange(identity, client)
        if (!settings.acceptIndependentLogin(
                scope, result.user, result.cookie, result.csrf, result.identity)) {
            throw OaException(0, "stale_identity", "身份续接已取消")
        }
        return JSONObject().put("user", result.user).put("csrf_token", result.csrf)
    }

    /**
     * The WeCom ticket and code logins share authenticate() and differ only in path and payload
     * key.
     */
    fun loginWithWeComTicket(ticket: String): JSONObject =
        authenticate("/auth/wecom/app-login", JSONObject().put("ticket", ticket))

    fun loginWithWeComCode(code: String): JSONObject =
        authenticate("/auth/wecom/sdk-login", JSONObject().put("code", code))

    /**
     * The AI site delegates to DirectAiLogin. The ordinary site posts the payload itself without
     * cookie, CSRF or snapshot tag, so execute()'s identity and 401 handling do not apply.
     */
    private fun authenticate(path: String, payload: JSONObject): JSONObject {
        DirectConnections.requireBusinessSite(settings.baseUrl)
        val scope = settings.beginAuthentication()
        if (DirectConnections.isAI(scope.site)) {
            val result = DirectAiLogin.authenticate(path, payload, client)
            if (!settings.acceptIndependentLogin(
                    scope, result.user, result.cookie, result.csrf, result.identity)) {
                throw OaException(0, "stale_identity", "登录请求已失效")
            }
            return JSONObject().put("user", result.user).put("csrf_token", result.csrf)
        }
        val request = Request.Builder()
            .url("${scope.site}/api/v1$path")
            .post(payload.toString().toRequestBody(jsonMedia))
            .build()
        // Any I/O failure while connecting becomes network_error with a login-specific message.
        val response = try { client.newCall(request).execute() } catch (_: IOException) {
            throw OaException(0, "network_error", "登录暂时无法连接服务器，请检查网络后重试")
        }
        return response.use {
            val text = it.body?.string().orEmpty()
            // A login superseded while in flight is discarded before its reply is inspected.
            if (!settings.isCurrent(scope)) throw OaException(0, "stale_identity", "登录请求已失效")
            if (!it.isSuccessful) throw OaException(it.code, "",
                readableError(text, it.code, "登录失败"))
            // data.user and data.csrf_token are required, and a missing field throws
            // JSONException.
            val data = JSONObject(text).getJSONObject("data")
            val user = data.getJSONObject("user")
            // The session cookie is the last Set-Cookie whose name=value part starts with
            // "ops_session=". With none, the login fails as bad_response.
            val cookie = it.headers("Set-Cookie").map { value ->
                value.substringBefore(';')
            }.lastOrNull { candidate -> candidate.startsWith("ops_session=") }
                ?: throw OaException(0, "bad_response", "登录响应缺少会话凭据")
            val csrf = data.getString("csrf_token")
            if (!settings.acceptLogin(scope, user, cookie, csrf)) {
                throw OaException(0, "stale_identity", "登录请求已失效")
            }
            // Runs after acceptLogin, so rememberDevice's default snapshot is the new login. A 401
            // fails the whole login; any other error only turns remembered_device false.
            val remembered = runCatching { rememberDevice() }
                .getOrElse{error->
                    if (error is OaException && error.status == 401) throw error
                    null
                }
            data.put("remembered_device", remembered?.optBoolean("remembered") == true)
        }
    }

    /**
     * Only builds the URL. No request is sent here.
     */
    fun weComAuthorizeUrl(): String = url("/auth/wecom/url?mode=web&client=app")

    fun instances(): JSONArray = list("/opencode-instances")

    /**
     * A null sessionId omits the query, and a given one is URL-encoded. Because the path ends in
     * /work-state, execute() caps this GET at 15 s.
     */
    fun workState(
        instanceId: Int, sessionId: String?, identity: Settings.AuthSnapshot,
    ): JSONObject {
        val query=sessionId?.let{"?session_id=${URLEncoder.encode(it,"UTF-8")}"}.orEmpty()
        return callAs(identity,"GET","/opencode-instances/$instanceId/work-state$query")
    }

    /**
     * A reply without a path gives an empty string.
     */
    fun workspace(instanceId: Int): String =
        call("GET", "/opencode-instances/$instanceId/workspace").optString("path")

    internal fun workspaceInfo(
        identity: Settings.AuthSnapshot, instanceId: Int,
    ): JSONObject = callAs(identity,"GET","/opencode-instances/$instanceId/workspace")

    fun attention(instanceId: Int): JSONArray =
        list("/opencode-instances/$instanceId/attention")

    /**
     * Missing arrays or objects become empty sets or maps. Each provider in provider_allowlists
     * maps to its set of strings, and a provider whose value is not an array throws JSONException.
     */
    fun modelPolicy(instanceId: Int, identity: Settings.AuthSnapshot = settings.snapshot()): InstanceModelPolicy {
        val json = callAs(identity,"GET", "/opencode-instances/$instanceId/model-policy")
        val disabledJson=json.optJSONArray("disabled_model_keys")?:JSONArray()
        val disabled=(0 until disabledJson.length()).map(disabledJson::getString).toSet()
        val denied=json.optJSONArray("denied_providers")?:JSONArray()
        val deniedProviders=(0 until denied.length()).map(denied::getString).toSet()
        val allowed=json.optJSONObject("provider_allowlists")?:JSONObject()
        val allowlists=allowed.keys().asSequence().associateWith{provider->
            allowed.getJSONArray(provider).let{array->
                (0 until array.length()).map(array::getString).toSet()
            }
        }
        return InstanceModelPolicy(disabled,deniedProviders,allowlists)
    }

    /**
     * The 2 s limit makes a slow cache read fail quickly as read_timeout rather than block.
     */
    fun historyCache(
        instanceId: Int,
        sessionId: String,
        identity: Settings.AuthSnapshot = settings.snapshot(),
    ): JSONObject {
        return callAs(
            identity,
            "GET",
            "/opencode-instances/$instanceId/sessions/$sessionId/history-cache?recent=1",
            timeoutMs = 2_000L,
        )
    }

    fun commands(instanceId: Int, sessionId: String, identity: Settings.AuthSnapshot = settings.snapshot()): JSONArray =
        listAs(identity,"/opencode-instances/$instanceId/commands?session_id=$sessionId")

    /**
     * "queue-paused" is sent as mode "queue" plus paused=true; other modes pass through. An
     * optional client_request_id lets commandReceipt look the command up later.
     */
    fun sendCommand(
        instanceId: Int, sessionId: String, text: String, files: JSONArray, mode: String,
        clientRequestId: String? = null,
        identity: Settings.AuthSnapshot = settings.snapshot(),
        progress: ((Long, Long) -> Unit)? = null,
    ): JSONObject {
        val prompt = JSONObject().put("text", text).put("files", files)
        val body = JSONObject().put("session_id", sessionId).put("prompt", prompt)
            .put("mode", if (mode == "queue-paused") "queue" else mode)
        if (mode == "queue-paused") body.put("paused", true)
        clientRequestId?.let{body.put("client_request_id",it)}
        val requestPath = "/opencode-instances/$instanceId/commands"
        // 任一附件带本地原件时改用流式请求体上传。
        val usesAttachment=files.let{array->(0 until array.length()).any{array.getJSONObject(it).optString("local_file").isNotBlank()}}
        if(usesAttachment){
            // Attachments are checked before anything is sent. An unreadable local file becomes a
            // 422 attachment_invalid instead of a half-sent upload.
            val upload=StreamingCommandBody(settings.uploadRoot,body,files)
            try{
                upload.validate()
            }catch(error:IOException){
                throw OaException(
                    422,
                    "attachment_invalid",
                    error.message?:"附件原件不可读，请重新选择文件",
                )
            }
            val attached = if(progress!=null)UploadProgressBody(upload,progress) else upload
            // newBuilder() keeps the URL, cookie and CSRF headers and the snapshot tag, and only
            // the body is replaced. execute() therefore still enforces the identity checks.
            val request=request("POST",requestPath,null,identity).newBuilder()
                .post(attached).build()
            // No timeout is passed, so a large upload is bounded by the client's 180 s write
            // timeout rather than a call limit.
            return ResponseData.objectValue(execute(request))
        }
        // Without local files, a progress callback still gets upload progress by wrapping the
        // serialized JSON body.
        if (files.length() > 0 && progress != null) {
            val data = body.toString().toRequestBody(jsonMedia)
            val request = request("POST", requestPath, null, identity).newBuilder()
                .post(UploadProgressBody(data, progress)).build()
            return ResponseData.objectValue(execute(request))
        }
        return callAs(identity, "POST", requestPath, body)
    }

    /**
     * Both query values are URL-encoded and the current login is used.
     */
    fun commandReceipt(instanceId: Int, sessionId: String, clientRequestId: String): JSONObject = call(
        "GET",
        "/opencode-instances/$instanceId/command-receipts?session_id=${URLEncoder.encode(sessionId,"UTF-8")}"
            + "&client_request_id=${URLEncoder.encode(clientRequestId,"UTF-8")}",
    )

    /**
     * DELETE still carries "{}" because request() always attaches a body to it.
     */
    fun cancelCommand(commandId: Int): JSONObject = call("DELETE", "/opencode-commands/$commandId")

    /**
     * The queued command endpoint takes an action: "now" here, "up" or "down" in
     * moveQueuedCommand, "edit" in editQueuedCommand.
     */
    fun runQueuedNow(
        commandId: Int,
        identity: Settings.AuthSnapshot=settings.snapshot(),
    ): JSONObject =
        callAs(identity,"PATCH",
            "/opencode-commands/$commandId",JSONObject().put("action","now"))

    fun moveQueuedCommand(commandId: Int, up: Boolean): JSONObject = call(
        "PATCH",
        "/opencode-commands/$commandId",
        JSONObject().put("action", if (up) "up" else "down"),
    )

    fun editableCommand(commandId: Int): JSONObject =
        call("GET", "/opencode-commands/$commandId/edit")

    /** 编辑排队中的命令，可同时更换模型。 */
    fun editQueuedCommand(
        commandId: Int,
        text: String,
        files: JSONArray,
        model: ModelChoice? = null,
    ): JSONObject {
        // The text and files replace the queued command's prompt. A model is added only when one
        // is given.
        val body = JSONObject().put("action", "edit")
            .put("text", text).put("files", files)
        model?.let {
            // Only the "model" sub-object of the choice's body is sent, and it must be present or
            // getJSONObject throws.
            body.put("model", it.body().getJSONObject("model"))
        }
        return call("PATCH", "/opencode-commands/$commandId", body)
    }

    /**
     * IDs are sent in list order, and confirm=true is always set together with the reason.
     */
    fun deleteArtifacts(ids: List<Int>, reason: String): JSONObject =
        call(
            "POST",
            "/opencode-artifacts/batch-delete",
            JSONObject().put("ids", JSONArray().also { values -> ids.forEach { values.put(it) } }).put("reason", reason)
                .put("confirm", true),
        )

    fun skills(instanceId: Int, identity: Settings.AuthSnapshot = settings.snapshot()): JSONArray {
        // The tunnel request is submitted under the current login, while the wait uses identity.
        // optInt yields 0 for a missing request_id, which the next line rejects.
        val requestId = tunnelRequest(instanceId, "GET", "/api/skill", null).optInt("request_id")
        if (requestId <= 0) throw OaException(0, "bad_response", "技能读取请求未被受理")
        // waitRequest returns the engine's reply itself and throws on an engine error.
        val response = waitRequest(requestId, identity)
        // The list may sit in data.data or data.skills. When the reply has no data object, the
        // reply itself is searched.
        val data = response.optJSONObject("data") ?: response
        return data.optJSONArray("data") ?: data.optJSONArray("skills")
            ?: throw OaException(0, "bad_response", "实例返回的技能列表格式无效")
    }

    fun skillReferences(
        instanceId: Int, identity: Settings.AuthSnapshot = settings.snapshot(),
    ): JSONArray =
        listAs(identity, "/opencode-instances/$instanceId/skill-references")

    /**
     * The server answers with the updated reference list, which is returned as is.
     */
    fun addSkillReference(instanceId: Int, name: String, path: String): JSONArray =
        listAs(settings.snapshot(), "/opencode-instances/$instanceId/skill-references", "POST",
            JSONObject().put("name", name).put("path", path))

    fun removeSkillReference(instanceId: Int, path: String): JSONArray =
        listAs(settings.snapshot(), "/opencode-instances/$instanceId/skill-references", "DELETE",
            JSONObject().put("path", path))

    /**
     * A reply without an items array is treated as incomplete rather than as an empty list.
     */
    fun managedServers(identity: Settings.AuthSnapshot = settings.snapshot()): JSONArray =
        callAs(identity,"GET","/servers")
            .optJSONArray("items")
            ?: throw OaException(0,"invalid_server_list","服务器列表回执不完整，请刷新核验")

    fun bindServer(
        serverId: Int,
        instanceId: Int,
        sessionId: String,
        identity: Settings.AuthSnapshot = settings.snapshot(),
    ): JSONObject {
        // Invalid arguments fail with IllegalArgumentException before any network call.
        require(serverId>0&&instanceId>0&&sessionId.isNotBlank())
        val response=callAs(identity,"POST","/servers/$serverId/bind",
            JSONObject().put("instance_id",instanceId).put("session_id",sessionId))
        // Its return value is not used here, and the unchanged reply is returned.
        HostServerProtocol.bindingText(response,serverId)
        return response
    }

    internal fun serverBindings(
        instanceId: Int,
        sessionId: String,
        identity: Settings.AuthSnapshot,
    ): Set<Int> {
        val array=callAs(identity,"GET",
            "/opencode-instances/$instanceId/server-bindings?session_id=${URLEncoder.encode(sessionId,"UTF-8")}")
            .optJSONArray("server_ids")
            ?: throw OaException(0,"invalid_bindings","关联状态读取失败")
        // Each entry must convert through HostServerProtocol.id, or the whole read fails.
        // Duplicate IDs collapse in the set.
        return List(array.length()){index->HostServerProtocol.id(array.opt(index))
            ?:throw OaException(0,"invalid_bindings","关联编号无效，不能确认结果")}.toSet()
    }

    /** 取消关联直接走 DELETE 接口，只接受明确的成功回执。 */
    internal fun unbindServer(
        host: Int,
        instance: Int,
        session: String,
        identity: Settings.AuthSnapshot,
    ): JSONObject {
        require(host>0&&instance>0&&session.isNotBlank())
        // The DELETE reply counts only if unbound is true and it echoes the same server_id and
        // session_id. Anything else is reported as unconfirmed, never retried.
        return callAs(identity,"DELETE",
            "/opencode-instances/$instance/server-bindings",
            JSONObject().put("server_id",host).put("session_id",session))
            .takeIf{it.optBoolean("unbound")
                &&HostServerProtocol.id(it.opt("server_id"))==host
                &&it.optString("session_id")==session}
            ?: throw OaException(0,"server_unbind_unconfirmed","取消关联结果待核验，未自动重试")
    }

    internal fun checkServer(host:Int,identity:Settings.AuthSnapshot):JSONObject{
        require(host>0)
        // Only a reply with queued=true counts as a started check.
        return callAs(identity,"POST","/servers/$host/retry",JSONObject())
            .takeIf{it.optBoolean("queued")}
            ?:throw OaException(0,"server_check_unconfirmed","连接检查回执未确认，请刷新状态核验")
    }

    /**
     * The generation value is forwarded unchanged alongside the session and action.
     */
    fun retention(instanceId: Int, sessionId: String, action: String, generation: Long): JSONObject =
        call(
            "POST",
            "/opencode-instances/$instanceId/retention",
            JSONObject().put("session_id", sessionId).put("action", action).put("generation", generation),
        )

    fun archiveBackfill(
        instanceId: Int, sessionId: String, cursor: String? = null,
        identity: Settings.AuthSnapshot = settings.snapshot(),
    ): JSONObject {
        val body = JSONObject()
        // A null or blank cursor is left out, so the engine starts from its first page.
        if (!cursor.isNullOrBlank()) body.put("cursor", cursor)
        val requestId = tunnelRequest(instanceId, "POST",
            "/api/session/${URLEncoder.encode(sessionId, "UTF-8")}/archive-backfill", body)
            .optInt("request_id")
        // A missing or non-positive request_id means the tunnel did not accept the request.
        if (requestId <= 0) throw OaException(0, "bad_response", "归档回填请求未被受理")
        // waitRequest returns the engine's reply itself and throws on an engine error.
        val data = waitRequest(requestId, identity)
        // The reply's data object is returned when present, otherwise the whole reply.
        return data.optJSONObject("data") ?: data
    }

    /**
     * This goes straight to the backend under /api/v1 with the given identity, not through the
     * instance tunnel.
     */
    fun engineSession(sessionId: String, identity: Settings.AuthSnapshot = settings.snapshot()): JSONObject =
        callAs(identity,"GET", "/api/session/${URLEncoder.encode(sessionId, "UTF-8")}")

    /**
     * create_parents=true lets a nested path be created in one call.
     */
    fun mkdir(path: String): JSONObject {
        val scope = settings.snapshot()
        return callAs(scope,"POST", "/api/fs/mkdir",
            JSONObject().put("path", path).put("create_parents", true))
    }

    /**
     * delivery="queue" is always sent together with the target directory.
     */
    fun moveSession(sessionId: String, directory: String): JSONObject =
        call(
            "POST",
            "/api/session/${URLEncoder.encode(sessionId, "UTF-8")}/move",
            JSONObject().put("directory", directory).put("delivery", "queue"),
        )

    /**
     * The session id is URL-encoded inside the instance diagnostics path.
     */
    fun sessionDiagnostics(
        instanceId:Int,
        sessionId:String,
        identity: Settings.AuthSnapshot=settings.snapshot(),
    ):JSONObject=callAs(
        identity,
        "GET",
        "/opencode-instances/$instanceId/sessions/${URLEncoder.encode(sessionId,"UTF-8")}/diagnostics",
    )

    /**
     * kind=mcp selects the MCP part of the session's native-admin view.
     */
    fun nativeMcpStatus(sessionId: String, identity: Settings.AuthSnapshot = settings.snapshot()): JSONObject =
        callAs(identity,"GET",
            "/api/session/${URLEncoder.encode(sessionId, "UTF-8")}/native-admin?kind=mcp")

    /**
     * Pause and resume differ only in the last path segment, and both name the session in the
     * body.
     */
    fun pauseQueue(instanceId: Int, sessionId: String, identity: Settings.AuthSnapshot = settings.snapshot()): JSONObject =
        callAs(identity,"POST",
            "/opencode-instances/$instanceId/queue/pause",
            JSONObject().put("session_id", sessionId),
        )

    fun resumeQueue(instanceId: Int, sessionId: String, identity: Settings.AuthSnapshot = settings.snapshot()): JSONObject =
        callAs(identity,"POST",
            "/opencode-instances/$instanceId/queue/resume",
            JSONObject().put("session_id", sessionId),
        )

    fun dismissFailure(instanceId: Int, sessionId: String): JSONObject =
        call(
            "POST",
            "/opencode-instances/$instanceId/failures/dismiss",
            JSONObject().put("session_id", sessionId),
        )

    /**
     * Artifacts are listed per session for the given instance and identity.
     */
    fun artifacts(instanceId: Int, sessionId: String, identity: Settings.AuthSnapshot = settings.snapshot()): JSONArray =
        listAs(identity,"/opencode-instances/$instanceId/artifacts?session_id=$sessionId")

    /**
     * Single-item form of deleteArtifacts, sent as DELETE with a reason and confirm=true.
     */
    fun deleteArtifact(artifactId: Int, reason: String): JSONObject =
        call("DELETE", "/opencode-artifacts/$artifactId", JSONObject().put("reason", reason).put("confirm", true))

    /**
     * Builds its own GET with the snapshot's raw cookie (empty when null) and no CSRF token.
     * onCall receives the Call before execute(), so the caller can cancel a download in progress.
     */
    fun downloadArtifact(
        artifactId: Int, fileName: String, target: File,
        onCall: (Call) -> Unit = {}, progress: (Long) -> Unit = {},
    ): File {
        val scope = settings.snapshot()
        val response = try {
            val call = client.newCall(
                Request.Builder()
                    .url("${scope.site}/api/v1/opencode-artifacts/$artifactId/download")
                    .tag(Settings.AuthSnapshot::class.java, scope)
                    .header("Cookie", scope.cookie ?: "")
                    .build(),
            )
            onCall(call)
            call.execute()
        } catch (error: IOException) {
            throw OaException(0, "network_error", "下载失败：${error.message ?: "网络错误"}")
        }
        response.use {
            // A stale login discards the response before any cookie or file is written.
            if (!settings.isCurrent(scope)) throw OaException(0,"stale_identity","登录身份已变化")
            // Any new session cookie in the download response is stored for this snapshot.
            applyCookies(it)
            if (!it.isSuccessful) {
                val text = it.body?.string().orEmpty()
                throw OaException(it.code, "", readableError(text, it.code, "下载失败（${it.code}）"))
            }
            // The staging file lives in the target's folder so the final rename stays within one
            // directory. When target has no parent, createTempFile falls back to the system temp
            // folder.
            target.parentFile?.mkdirs()
            val staging = File.createTempFile("artifact-", ".part", target.parentFile)
            try {
                // 声明长度超过 128 MiB 时拒绝下载
                require((it.body?.contentLength() ?: -1L) <= 134_217_728L) { "文件超过手机端128MiB下载上限" }
                val source = it.body?.byteStream() ?: throw OaException(0, "empty_file", "下载内容为空")
                source.use{input->
                    staging.outputStream().use{output->
                        ArtifactTransfer.copy(input,output,progress=progress)
                    }
                }
                // Checked after copying, so a download that finishes under a changed login is
                // never moved into place.
                if (!settings.isCurrent(scope)) throw OaException(0,"stale_identity","登录身份已变化")
                if (!staging.renameTo(target)) throw OaException(0, "save_failed", "文件保存失败")
            } catch (error:Throwable){
                staging.delete()
                throw error
            }
        }
        return target
    }

    // 通过实例请求隧道把请求转发给引擎，返回受理回执。
    fun tunnelRequest(instanceId: Int, method: String, path: String, body: JSONObject?): JSONObject =
        call("POST", "/opencode-instances/$instanceId/requests",
            JSONObject().put("method", method).put("path", path).put("body", body ?: JSONObject()),
        )

    /**
     * Polls one tunnel request until the engine reply is final, and returns the engine reply
     * object. onRejected runs only when the engine rejects the request or marks it failed or
     * cancelled, not on timeout or local errors.
     */
    internal fun waitRequest(
        requestId: Int,
        identity: Settings.AuthSnapshot,
        timeoutMs: Long = 120_000L,
        readTimeoutMs: Long = 15_000L,
        onRejected: () -> Unit = {},
    ): JSONObject {
        // 用单调时钟计时，不受系统时间调整影响。
        val start = System.nanoTime()
        // Counts non-AI polls so ReceiptPolling can lengthen the gap between them.
        var attempt = 0
        while (elapsedMillis(start) < timeoutMs) {
            // Interrupts and identity changes are checked before each poll, so cancelling stops
            // the loop within one iteration.
            if (Thread.currentThread().isInterrupted) throw InterruptedException("读取已取消")
            if (!settings.isCurrent(identity)) throw OaException(0, "stale_identity", "登录身份已变化")
            val polledAt = System.nanoTime()
            // With remaining = 500 ms on the AI site, waitMs = min(750, 400) = 400. With remaining
            // = 80, waitMs is 0 and no wait_ms parameter is sent.
            val remaining=timeoutMs-elapsedMillis(start)
            // 独立AI由服务端挂起等待，最多 750ms，并为读取留出余量。
            val waitMs=if(DirectConnections.isAI(identity.site))
                minOf(
                    750L,
                    (remaining-100L).coerceAtLeast(0),
                )
            else 0L
            val response = try {
                // Each poll's call limit is min(readTimeoutMs, time left), so one slow poll cannot
                // outrun the overall deadline.
                callAs(
                    identity,"GET","/opencode-requests/$requestId${if(waitMs>0)"?wait_ms=$waitMs" else ""}",
                    timeoutMs = minOf(
                        readTimeoutMs,
                        timeoutMs - elapsedMillis(start),
                    ),
                )
            } catch (error: OaException) {
                // A poll timeout is retried at once, with no sleep. The loop condition still
                // enforces the deadline.
                if (error.code == "read_timeout") continue else throw error
            }
            if (!settings.isCurrent(identity)) throw OaException(0, "stale_identity", "登录身份已变化")
            when (response.optString("status")) {
                "done" -> {
                    // A done reply without response_status is treated as 500, that is as a
                    // failure.
                    val status = response.optInt("response_status", 500)
                    val data = response.optJSONObject("response")
                    // Engine statuses of 400 and above become OaException with that status and the
                    // engine's error message.
                    if (status >= 400) {
                        val message = data?.optJSONObject("error")?.optString("message")
                            ?: "AI 服务请求失败（$status）"
                        onRejected()
                        throw OaException(status, "", message)
                    }
                    // A successful reply without a response object returns an empty object.
                    return data ?: JSONObject()
                }
                "failed", "cancelled" -> {
                    // The OaException code carries the tunnel status, "failed" or "cancelled".
                    onRejected()
                    throw OaException(
                        0,
                        response.optString("status"),
                        response.optString("error_message")
                            .ifBlank { "AI 服务请求失败" },
                    )
                }
            }
            // Any other status means still pending. On the AI site the pause fills up to 500 ms
            // since this poll began: a 200 ms poll sleeps 300 ms, and a 750 ms long-poll does not
            // sleep.
            if(waitMs>0){
                val elapsedMs=(System.nanoTime()-polledAt)/1_000_000
                val sleepMs=(500L-elapsedMs).coerceAtLeast(0)
                if(sleepMs>0)
                    Thread.sleep(minOf(sleepMs,(timeoutMs-elapsedMillis(start)).coerceAtLeast(0)))
            }else{
                // Non-AI polls wait at least 500 ms, or longer if ReceiptPolling's delay for this
                // attempt is larger. Every sleep is cut to the time left.
                val sleepMs=maxOf(500L,ReceiptPolling.delayMillis(attempt))
                attempt++
                if(sleepMs>0)
                    Thread.sleep(minOf(sleepMs,(timeoutMs-elapsedMillis(start)).coerceAtLeast(0)))
            }
        }
        // Reached only when the deadline passes without a final status, and onRejected is not
        // called.
        throw OaException(
            0,
            "timeout",
            "AI 服务响应超时，请确认连接器在线后重试",
        )
    }

    /**
     * Whole milliseconds since start, truncated from the nanoTime difference.
     */
    private fun elapsedMillis(start: Long): Long = (System.nanoTime() - start) / 1_000_000

    /**
     * Tunnels the call under the current login.
     */
    fun engine(instanceId: Int, method: String, path: String, body: JSONObject? = null): Any? =
        engineAs(settings.snapshot(), instanceId, method, path, body)

    fun engineAs(
        identity: Settings.AuthSnapshot, instanceId: Int, method: String, path: String,
        body: JSONObject? = null, timeoutMs: Long? = null, accepted: (Int) -> Unit = {},
    ): Any? {
        // A given timeout caps the submission call at 15 s and also sets the wait deadline.
        // Without one, submission uses the client defaults and the wait allows 120 s.
        val tunnel=callAs(identity,"POST","/opencode-instances/$instanceId/requests",
            JSONObject().put("method", method).put("path", path).put("body", body ?: JSONObject()),
            timeoutMs = timeoutMs?.coerceAtMost(15_000L))
        // accepted sees the request_id before the wait starts, so a caller can record it. getInt
        // throws JSONException when the id is missing.
        accepted(tunnel.getInt("request_id"))
        // Returns the reply's data field when present, otherwise the whole reply. The result may
        // be a JSONArray, a JSONObject or another JSON value.
        return waitRequest(tunnel.optInt("request_id"),identity,timeoutMs?:120_000L).let { it.opt("data") ?: it }
    }

    /** 按服务端游标逐页读取会话，保留服务端顺序。 */
    fun engineSessions(
        instanceId: Int,
        pageSize: Int = 100,
        rootsOnly: Boolean = false,
        onPage: (JSONArray, Boolean) -> Unit = { _, _ -> },
    ): JSONArray {
        fun sessionPath(cursor: String): String {
            // 只有 200 会按原值请求，其余按是否只取根会话选择页大小。
            val limit = when {
                // pageSize 200 gives 200. Any other value, for example 150, gives 50 when
                // rootsOnly is set and 100 otherwise.
                pageSize == 200 -> 200
                rootsOnly -> 50
                else -> 100
            }
            // The first page asks for descending order. Later pages carry only limit and cursor,
            // and parentID=null is added to every page when rootsOnly is set.
            val base = if (cursor.isBlank()) "/api/session?limit=$limit&order=desc"
                else "/api/session?limit=$limit&cursor=${URLEncoder.encode(cursor, "UTF-8")}"
            return if (rootsOnly) "$base&parentID=null" else base
        }

        val scope = settings.snapshot()
        val all = JSONArray()
        val seen = mutableSetOf<String>()
        val cursors = mutableSetOf<String>()
        var cursor = ""
        while (settings.isCurrent(scope)) {
            // Each cursor may be requested once. A server that repeats one fails here instead of
            // looping forever.
            if (!cursors.add(cursor))
                error("会话分页游标重复")
            val response = engineEnvelope(scope, instanceId, sessionPath(cursor))
            val page = response.optJSONArray("data")
                ?: error("会话列表响应无效")
            for (index in 0 until page.length()) {
                val item = page.getJSONObject(index)
                val id = item.optString("id")
                // Every item needs an id. Items whose id was already seen on an earlier page are
                // skipped, so the first occurrence keeps its place.
                if (id.isBlank()) error("会话列表缺少标识")
                if (seen.add(id)) all.put(item)
            }
            // A blank cursor from PaginationCursor.read marks the last page.
            cursor = PaginationCursor.read(response.opt("cursor"))
            if (!settings.isCurrent(scope)) error("登录身份已变化")
            // Each callback gets a new array holding everything gathered so far, so a page handed
            // out earlier is not changed by later ones.
            onPage(
                JSONArray(List(all.length()) { all.get(it) }),
                cursor.isBlank(),
            )
            if (cursor.isBlank()) return all
        }
        // Reached only when the login changes between pages.
        throw IllegalStateException("登录身份已变化")
    }

    /**
     * Synchronized on this Api, so only one session create per instance runs at a time and the
     * cached directory is not read and written concurrently.
     */
    @Synchronized
    internal fun engineCreateSession(
        instanceId: Int,
        agent: String,
        model: JSONObject?,
        identity: Settings.AuthSnapshot = settings.snapshot(),
        receipts: SessionCreateReceipt? = null,
        groupId: String? = null,
    ): JSONObject {
        if (!settings.isCurrent(identity)) error("登录身份已变化")
        // Identifies the login generation and instance that a prepared directory belongs to.
        val instanceScope = "${identity.site}|${identity.key}|${identity.epoch}|$instanceId"
        // 有待确认的新建时沿用其记录的目录，不换目录重建。
        var pending = receipts?.pending(identity, instanceId)
        val cached = preparedCreateDirectory?.takeIf { it.first == instanceScope }?.second
        // A pending receipt's directory comes first, then a directory prepared for the same scope,
        // and only then a workspace lookup. This avoids creating a session in a different
        // directory from an unconfirmed earlier attempt.
        val directory = pending?.directory ?: cached
            ?: callAs(identity, "GET", "/opencode-instances/$instanceId/workspace")
                .getString("path")
        // Any directory outside /home/ is refused with IllegalArgumentException before anything is
        // sent.
        require(directory.startsWith("/home/")) { "个人工作目录不可用" }
        // 目录尚未确认创建时先执行 mkdir，成功后记住该目录。
        if (pending?.operation == "mkdir" || (pending == null && cached == null)) {
            engineCreateSessionOperation(
                receipts, identity, instanceId, directory, groupId, "/api/fs/mkdir",
                JSONObject().put("path", directory).put("create_parents", true),
                "mkdir", pending,
            ).takeIf { it.optString("path") == directory }
                ?: error("个人工作目录初始化结果尚未确认")
            // pending is set to null so the create step below submits a new request rather than
            // waiting on the mkdir receipt.
            preparedCreateDirectory = instanceScope to directory
            pending = null
        }
        // The optional model is added only when given. The location names the confirmed directory.
        return engineCreateSessionOperation(
            receipts, identity, instanceId, directory, groupId, "/api/session",
            JSONObject().put("location", JSONObject().put("directory", directory))
                .put("agent", agent).run{if(model!=null)put("model",model) else this},
            "create", pending,
        ).also {
            // The result counts as created only if its id starts with "ses" and it reports the
            // same directory. Otherwise an IllegalStateException asks the user to verify, rather
            // than creating again.
            it.optString("id").startsWith("ses") || error("新建结果尚未确认，请核验原请求")
            it.optJSONObject("location")?.optString("directory") == directory ||
                error("新建会话目录尚未确认，请核验原请求，不要重复创建")
        }
    }

    /** 提交一次隧道请求并等待结果；已有受理编号时只等待原请求，不重新提交。 */
    private fun engineCreateSessionOperation(
        receipts: SessionCreateReceipt?,
        identity: Settings.AuthSnapshot,
        instanceId: Int,
        directory: String,
        groupId: String?,
        path: String,
        requestBody: JSONObject,
        operation: String,
        pending: SessionCreateReceipt.Pending?,
    ): JSONObject {
        // A pending receipt without a positive request id is refused, because the earlier
        // submission's outcome is unknown.
        val requestId=if(pending!=null){
            pending.requestId.takeIf{it>0}
                ?:throw IllegalStateException("上次新建的受理编号未收到，请先核对列表；为避免重复，不会自动重建")
        }else{
            // A pending receipt exists before the tunnel POST is sent. A submission whose reply is
            // lost therefore still blocks a second create for this instance.
            receipts?.record(identity, instanceId, directory, groupId, operation = operation)
            val tunnel=try{
                callAs(identity,"POST","/opencode-instances/$instanceId/requests",
                    JSONObject().put("method","POST").put("path",path).put("body",requestBody))
            }catch(error:OaException){
                // Only 400, 403 and 422 count as definite rejection and clear the cached directory
                // and receipt. Other errors keep the receipt so the outcome can be checked.
                if(error.status in setOf(400,403,422)){
                    preparedCreateDirectory=null
                    receipts?.clear(identity,instanceId)
                }
                throw error
            }
            // The receipt is updated with the accepted request id before waiting. A missing id
            // leaves the earlier receipt in place and throws.
            tunnel.optInt("request_id").takeIf{it>0}?.also{requestId->
                receipts?.record(identity,instanceId,directory,groupId,requestId,operation)
            }?:throw IllegalStateException("新建受理编号尚未确认，请先核对列表，不要重复创建")
        }
        // An engine rejection or failure also clears the cached directory and the receipt.
        val envelope = waitRequest(requestId, identity, onRejected = {
            preparedCreateDirectory=null
            receipts?.clear(identity,instanceId)
        })
        // The engine's data object is returned when present, otherwise the whole reply.
        return envelope.optJSONObject("data") ?: envelope
    }

    /**
     * Delete and rename run through engine(), so they use the current login and the 120 s default
     * wait.
     */
    fun engineDeleteSession(instanceId: Int, sessionId: String): Any? =
        engine(instanceId, "DELETE", "/api/session/$sessionId")

    fun engineRenameSession(instanceId: Int, sessionId: String, title: String): Any? =
        engine(instanceId, "PATCH", "/api/session/$sessionId", JSONObject().put("title", title))

    /**
     * With no cursor, it reads the newest messages in descending order, with recent=1 if
     * requested. With a cursor, only limit and cursor are sent. recent combined with a cursor
     * fails with IllegalArgumentException.
     */
    fun engineMessages(
        instanceId: Int,
        sessionId: String,
        limit: Int,
        cursor: String?,
        recent: Boolean = false,
        identity: Settings.AuthSnapshot = settings.snapshot(),
    ): JSONObject {
        // 历史分页只用服务端游标；近期窗口不能带游标。
        val token = PaginationCursor.read(cursor)
        require(!recent||token.isBlank()){"近期窗口不支持历史游标"}
        val path = if (token.isBlank()) {
            "/api/session/$sessionId/message?order=desc&limit=$limit" +
                if (recent) "&recent=1" else ""
        } else {
            "/api/session/$sessionId/message?limit=$limit&cursor=${URLEncoder.encode(token,"UTF-8")}"
        }
        return engineEnvelope(identity, instanceId, path)
    }

    /**
     * Submits a GET through the tunnel and returns the whole engine reply without unwrapping data,
     * so callers such as engineSessions read data and cursor themselves.
     */
    private fun engineEnvelope(
        identity: Settings.AuthSnapshot,
        instanceId: Int,
        path: String,
    ): JSONObject {
        val tunnel = callAs(
            identity,
            "POST",
            "/opencode-instances/$instanceId/requests",
            JSONObject().put("method", "GET").put("path", path).put("body", JSONObject()),
        )
        return waitRequest(tunnel.optInt("request_id"), identity)
    }

    // 模型目录按登录身份与实例缓存。
    fun engineModels(
        instanceId: Int,
        identity: Settings.AuthSnapshot = settings.snapshot(),
        refresh: Boolean = false,
    ): JSONArray {
        // The identity is checked before, inside and after loading, so a catalog loaded for an old
        // login is never returned.
        if (!settings.isCurrent(identity)) error("登录身份已变化")
        // refresh empties the whole cache, not just this instance's entry.
        if (refresh) modelCatalogCache.invalidate()
        val models = modelCatalogCache.get(identity, instanceId) {
            // The catalog is fetched with a 20 s limit, used for both tunnel submission and
            // waiting.
            val data = engineAs(identity,instanceId, "GET", "/api/model", timeoutMs = 20_000L)
            // 兼容裸数组与包装对象；任何未知格式都不能被当成“无可用模型”。
            val catalog = (data as? JSONArray)
                ?: (data as? JSONObject)?.let{object_ ->
                    object_.optJSONArray("models") ?: object_.optJSONArray("data")
                }
                ?: throw OaException(0,"bad_response","模型目录响应格式异常，请重新读取")
            if (!settings.isCurrent(identity)) error("登录身份已变化")
            catalog
        }
        if (!settings.isCurrent(identity)) error("登录身份已变化")
        return models
    }

    /**
     * Any non-array result becomes an empty list.
     */
    fun engineAgents(instanceId: Int): JSONArray =
        (engine(instanceId, "GET", "/api/agent") as? JSONArray) ?: JSONArray()

    /**
     * The interrupt POST uses an empty JSON object as its body.
     */
    fun engineInterrupt(instanceId: Int, sessionId: String): Any? =
        engine(instanceId, "POST", "/api/session/$sessionId/interrupt", JSONObject())

    /**
     * Built from ProjectTransport.client through newBuilder(), so it shares that client's
     * connection pool. Because redirects are not followed, a 3xx reaches execute() as a
     * non-successful response and is reported as an OaException with that code.
     */
    companion object {
        // 共享连接：不自动重试，不跟随重定向。
        private val sharedClient: OkHttpClient = ProjectTransport.client.newBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }
}
