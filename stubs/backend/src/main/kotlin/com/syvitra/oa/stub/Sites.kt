// Stand-in for the project sites the app reaches at hard-coded https origins and that can't be had
// here: the API quota site, Host, Drive (with its transfer host), Domain and the release site, plus
// the projects' SSO hops. Part of the stand-in backend in Backend.kt; it keeps what the app sends in
// memory and answers from it.
package com.syvitra.oa.stub

import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.TreeMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the HTTP calls for the API quota, Host, Drive, Domain and release sites, picking the
 * handler by host and path and keeping every record in in-memory maps that live as long as this
 * object. Each site signs users in by exchanging a one-time code taken from the backend for a
 * cookie, then checks the session and CSRF token on every later call, and admin-only routes also
 * require the user's admin flag. Drive uploads run in order: the app creates the upload, asks for
 * one ticket URL per part, sends the part bytes to the transfer host, and completes once the
 * joined bytes match the declared size. Domain tasks follow a similar order: the app previews a
 * task, then executes it with matching confirmation text, while queued steps run one at a time,
 * each time the queue is read. A PUT of a package to the release site stores it and replaces the
 * manifest, which then names that package.
 */
class Sites(private val b: Backend) {
    private val partSize = 8L shl 20
    private val transferHost = "https://downloads.drive-host.example"

    // API quota: the stand-in's upstream accounts per pool, and which one is active
    private val pools = linkedMapOf("openai" to listOf("openai-primary", "openai-backup"), "opencode-go" to listOf("go-primary", "go-backup"))
    private val active = HashMap(pools.mapValues { it.value.first() })
    private var quotaAt = now()

    // Host
    val hostServers = mutableListOf(
        obj("id" to "srv-1", "num_id" to 1, "name" to "web-1", "host" to "web-1.internal.example", "port" to 22, "ssh_user" to "deploy",
            "group_name" to "生产", "region" to "本机", "status" to "online", "enabled" to true, "checked_at" to 0, "owner_id" to "",
            "projects" to arr(listOf(obj("id" to "site", "name" to "site", "path" to "/srv/site", "domains" to arr(listOf("site.example")), "notes" to "")))),
        obj("id" to "srv-2", "num_id" to 2, "name" to "db-1", "host" to "db-1.internal.example", "port" to 22, "ssh_user" to "deploy",
            "group_name" to "生产", "region" to "本机", "status" to "online", "enabled" to true, "checked_at" to 0, "owner_id" to "", "projects" to JSONArray()),
    )
    private val mcp = LinkedHashMap<Long, JSONObject>()

    // Drive
    private class Item(val id: String, val owner: Int, var name: String, val folder: Boolean, var parent: String, var bytes: ByteArray = ByteArray(0)) {
        var updated = System.currentTimeMillis()
        var status = "ready"
        var starred = false
        var visited = 0L
        var version = 1
    }
    private class Upload(val id: String, val owner: Int, val name: String, val parent: String, val size: Long, val policy: String) {
        val parts = TreeMap<Int, ByteArray>()
        var status = "uploading"
    }
    private val items = LinkedHashMap<String, Item>()
    private val uploads = HashMap<String, Upload>()
    /** Capabilities of the transfer host: token → (kind, ids). */
    private val tickets = HashMap<String, Pair<String, List<String>>>()
    private val texts = HashMap<String, JSONObject>()
    /** Receipts of manage, folder and purge writes, by their path and request id, as GET {path}/{id} reads them back. */
    private val receipts = HashMap<String, JSONObject>()

    // Domain
    private val tasks = LinkedHashMap<String, JSONObject>()
    private val queues = LinkedHashMap<String, JSONObject>()
    private val templates = LinkedHashMap<String, JSONObject>()
    private val accounts = LinkedHashMap<String, JSONObject>()
    private val availability = LinkedHashMap<String, JSONObject>()
    private val zones = mutableSetOf<String>()
    private val actions = listOf(
        Triple("dns_root_www", "根域名与 www 解析", "DNS"), Triple("dns_root_wildcard", "根域名与泛解析", "DNS"),
        Triple("dns_replace", "替换解析目标", "DNS"), Triple("zone_add", "添加站点", "站点"),
        Triple("ssl_https", "SSL/HTTPS 模式", "SSL"), Triple("cache_migrate", "缓存规则迁移", "缓存"),
    ).map { (id, label, group) ->
        obj("id" to id, "label" to label, "group" to group, "description" to "$label（本机替身只记录结果）", "target" to "",
            "mutating" to true, "danger" to (id == "dns_replace"))
    }

    // Release site: the uploaded packages and the manifest of the newest one
    private val packages = HashMap<String, ByteArray>()
    private var manifest: JSONObject? = null

    private fun project(host: String) = when {
        "domain" in host -> "domain"
        "drive" in host || host.startsWith("downloads.") -> "drive"
        else -> "host"
    }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun authorize(back: String) = "${b.identityOrigin}/api/v1/auth/authorize?return=${enc(back)}"

    private fun projectLogin(c: Call) = b.login(c, "__Host-gs_host_session", "__Host-gs_drive_session", "__Host-gs_domain_session")

    /** Sign-in, /api/me and the keep-alive, alike on Host, Drive and Domain. */
    fun common(c: Call): MockResponse? {
        val name = project(c.host)
        when (c.path) {
            "/api/login/wecom/url" -> return data(obj("url" to authorize("${c.origin}/api/login/callback")))
                .addHeader("Set-Cookie", cookie("__Host-gs_${name}_login", hex(32)))
            "/api/login/callback" -> {
                if (c.cookies["__Host-gs_${name}_login"].isNullOrBlank()) fail(400, "登录状态缺失，请重新发起")
                val user = b.codes.remove(c.q("code")) ?: fail(401, "授权码无效")
                return redirect("/", cookie("__Host-gs_${name}_session", b.signIn(user, c.host)))
            }
            "/api/me" -> {
                val login = projectLogin(c)
                return data(obj("user" to obj("oa_id" to login.user.id.toString(), "id" to login.user.id.toString(),
                    "name" to login.user.name, "role" to login.user.role), "csrf" to login.csrf))
            }
            "/api/oa-session" -> {
                val login = projectLogin(c)
                b.checkCsrf(c, login)
                return if (c.method == "GET") data(obj("subject" to login.user.id.toString(), "sid" to login.sid))
                else data(obj("ok" to (c.body.optString("sid") == login.sid)))
            }
        }
        return null
    }

    fun apiQuota(c: Call): MockResponse = when (c.path) {
        "/account/login" -> redirect(authorize("${c.origin}/account/callback"))
        "/account/callback" -> {
            val user = b.codes.remove(c.q("code")) ?: fail(401, "授权码无效")
            val cookies = listOfNotNull(cookie("__Host-gs_member", b.signIn(user, c.host)),
                cookie("__Host-gs_admin", b.signIn(user, c.host)).takeIf { user.admin })
            redirect("/account/", *cookies.toTypedArray())
        }
        "/account/api/me" -> {
            val login = b.login(c, "__Host-gs_member")
            json(obj("user" to obj("oa_sub" to login.user.id.toString(), "active" to true, "sid" to login.sid,
                "admin" to login.user.admin, "name" to login.user.name), "csrf" to login.csrf))
        }
        "/account/oa-session" -> {
            val login = b.login(c, "__Host-gs_member", "__Host-gs_admin")
            b.checkCsrf(c, login)
            if (c.method == "GET") data(obj("sid" to login.sid)) else data(obj("ok" to (c.body.optString("sid") == login.sid)))
        }
        "/account/api/logout" -> {
            val login = b.login(c, "__Host-gs_member", "__Host-gs_admin")
            b.checkCsrf(c, login)
            b.logins.values.removeAll { it.user == login.user && it.site == c.host }
            json(obj("ok" to true))
        }
        "/admin/api/session" -> json(obj("csrf" to admin(c).csrf))
        "/admin/api/quota" -> {
            admin(c)
            val cached = c.q("refresh") != "1"
            if (!cached) quotaAt = now()
            data(obj("generated_at" to quotaAt, "cached" to cached, "cache_ttl_seconds" to 60, "pools" to JSONObject().apply {
                pools.forEach { (pool, ids) ->
                    put(pool, obj("status" to "ok", "accounts" to arr(ids.map { id ->
                        obj("id" to id, "label" to id, "active" to (active[pool] == id), "plan" to "team",
                            "windows" to obj("5h" to obj("remaining_percent" to 100, "used_percent" to 0, "resets_at" to quotaAt,
                                "limit_window_seconds" to 18000, "status" to "ok")),
                            "credits" to obj("unlimited" to false, "has_credits" to true, "balance" to "0", "reset_credits_available" to 0),
                            "error" to "")
                    })))
                }
                put("direct", obj("channels" to JSONArray()))
            }))
        }
        "/admin/api/provider-management/requests" -> {
            val login = admin(c)
            b.checkCsrf(c, login)
            val account = Regex("/api/credential/([A-Za-z0-9_-]+)/activate").matchEntire(c.body.getString("path"))?.groupValues?.get(1)
            val pool = pools.entries.firstOrNull { account in it.value }?.key
            if (c.body.optString("method") != "POST" || pool == null) data(obj("status" to "done", "response_status" to 404))
            else { active[pool] = account!!; data(obj("status" to "done", "response_status" to 200)) }
        }
        else -> page("API ${c.path}")
    }

    private fun admin(c: Call) = b.login(c, "__Host-gs_admin").also { if (!it.user.admin) fail(403, "需要管理员") }

    /** Probes this machine, as the Host site probes its servers. */
    fun checkServer(server: JSONObject) {
        val cores = Runtime.getRuntime().availableProcessors()
        val load = ManagementFactory.getOperatingSystemMXBean().systemLoadAverage.coerceAtLeast(0.0)
        val runtime = Runtime.getRuntime()
        val disk = File("/")
        server.put("status", "online").put("checked_at", System.currentTimeMillis()).put("error_message", "")
            .put("metrics", obj("cpu_percent" to (load / cores * 100).coerceIn(0.0, 100.0), "load" to load,
                "memory" to obj("percent" to (100.0 * (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory())),
                "disk" to obj("percent" to if (disk.totalSpace > 0) 100.0 * (disk.totalSpace - disk.usableSpace) / disk.totalSpace else 0.0)))
    }

    fun hostSite(c: Call): MockResponse {
        common(c)?.let { return it }
        val login = b.login(c, "__Host-gs_host_session")
        b.checkCsrf(c, login)
        val s = c.path.trim('/').split('/')
        fun requireAdmin() { if (!login.user.admin) fail(403, "需要管理员") }
        if (s.getOrNull(1) == "mcp-access") {
            requireAdmin()
            val access = mcp[s.getOrNull(2)?.toLongOrNull()] ?: fail(404, "令牌不存在")
            access.put("revoked_at", System.currentTimeMillis())
            return data(obj("ok" to true))
        }
        if (c.path == "/api/backups") {
            requireAdmin()
            return data(obj("plans" to arr(hostServers.map { server ->
                obj("server_id" to server.getString("id"), "kind" to "files", "target" to "/backup/${server.getString("id")}", "enabled" to true,
                    "last_run" to obj("status" to "success", "started_at" to server.optLong("checked_at"), "finished_at" to server.optLong("checked_at"), "db_state" to "ok"),
                    "snapshots" to JSONArray())
            })))
        }
        if (s.getOrNull(1) != "servers") fail(404, "接口不存在")
        if (s.size == 2) return data(arr(hostServers))
        val server = hostServers.firstOrNull { it.getString("id") == s[2] } ?: fail(404, "服务器不存在")
        return when (s.getOrNull(3)) {
            "check" -> { checkServer(server); data(obj("server" to server, "ok" to true, "error" to "")) }
            "mcp-access" -> {
                requireAdmin()
                if (c.method == "POST") {
                    val created = System.currentTimeMillis()
                    val access = obj("id" to b.nextId().toLong(), "server_id" to server.getString("id"), "name" to c.body.getString("name"),
                        "allow_write" to c.body.optInt("allow_write"), "created_at" to created,
                        "expires_at" to created + c.body.getInt("days") * 86_400_000L, "revoked_at" to 0, "last_used_at" to 0)
                    mcp[access.getLong("id")] = access
                    data(copy(access).put("endpoint", "/api/mcp/rpc").put("token", "gs_mcp_${hex(24)}"))
                } else data(obj("server" to obj("id" to server.getString("id")), "endpoint" to "/api/mcp/rpc",
                    "items" to arr(mcp.values.filter { it.getString("server_id") == server.getString("id") })))
            }
            null -> {
                if (c.method != "PUT") return data(server)
                // The administrators and the server's owner may edit its basic info.
                if (!login.user.admin && server.optString("owner_id") != login.user.id.toString()) fail(403, "仅创建者或管理员可修改")
                listOf("name", "group_name", "region", "notes").filter(c.body::has).forEach { server.put(it, c.body.getString(it)) }
                data(server)
            }
            else -> fail(404, "接口不存在")
        }
    }

    private fun kind(item: Item) = if (item.folder) "folder" else when (item.name.substringAfterLast('.', "").lowercase()) {
        "txt", "md", "json", "csv", "log" -> "text"
        "png", "jpg", "jpeg", "gif", "webp" -> "image"
        "mp4", "mov", "webm" -> "video"
        "mp3", "wav", "m4a" -> "audio"
        "pdf" -> "pdf"
        else -> "file"
    }

    private fun mime(item: Item) = when (item.name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"; "pdf" -> "application/pdf"
        else -> null
    }

    private fun row(item: Item) = obj("id" to item.id, "name" to item.name, "kind" to kind(item), "size" to item.bytes.size,
        "updated_at" to item.updated, "status" to item.status, "starred" to item.starred, "parent" to item.parent,
        "visited_at" to item.visited, "folder_stats" to if (item.folder) obj("files" to items.values.count { it.parent == item.id && !it.folder && it.status == "ready" }) else null)

    private fun ticket(kind: String, vararg ids: String) = hex(16).also { tickets[it] = kind to ids.toList() }

    fun drive(c: Call): MockResponse {
        if (c.host.startsWith("downloads.drive-host")) return transfer(c)
        val login = b.login(c, "__Host-gs_drive_session")
        b.checkCsrf(c, login)
        val uid = login.user.id
        val s = c.path.trim('/').split('/').drop(2)
        fun item(id: String?) = items[id]?.takeIf { it.owner == uid } ?: fail(404, "文件不存在")
        fun upload(id: String?) = uploads[id]?.takeIf { it.owner == uid } ?: fail(404, "上传任务不存在")
        fun sibling(name: String, parent: String) = items.values.firstOrNull { it.owner == uid && it.name == name && it.parent == parent && it.status == "ready" }
        return when (s.firstOrNull()) {
            "library" -> when (s.getOrNull(2)) {
                null -> data(obj("items" to arr(items.values.filter { it.owner == uid }.map(::row))))
                "visit" -> { item(s[1]).visited = System.currentTimeMillis(); data(obj("ok" to true, "id" to s[1])) }
                "purge" -> receipt(c, uid, s.getOrNull(3)) {
                    items.remove(item(s[1]).id); obj("ok" to true, "id" to s[1])
                }
                else -> fail(404, "接口不存在")
            }
            "visit" -> { item(c.body.getString("id")).visited = System.currentTimeMillis(); data(obj("ok" to true)) }
            "folders" -> if (c.method == "GET") {
                val folder = item(s.getOrNull(1)).takeIf { it.folder } ?: fail(404, "文件夹不存在")
                data(obj("id" to folder.id, "status" to "completed"))
            } else {
                val parent = c.body.optString("parent")
                val existing = sibling(c.body.getString("name"), parent)?.takeIf { it.folder && c.body.optBoolean("merge") }
                val folder = existing ?: items[c.body.getString("id")]
                    ?: Item(c.body.getString("id"), uid, c.body.getString("name"), true, parent).also { items[it.id] = it }
                data(obj("id" to folder.id))
            }
            "resumable" -> {
                if (s.size == 1) {
                    uploads[c.body.getString("id")]?.let { return data(obj("id" to it.id, "status" to it.status, "skipped" to false)) }
                    val upload = Upload(c.body.getString("id"), uid, c.body.getString("name"), c.body.optString("parent"),
                        c.body.getLong("size"), c.body.optString("policy"))
                    val same = sibling(upload.name, upload.parent)
                    when (upload.policy) {
                        "skip" -> if (same != null) return data(obj("id" to upload.id, "skipped" to true))
                        // a refused upload stays under its id, so its status reads back as settled
                        "error" -> if (same != null) { upload.status = "rejected"; uploads[upload.id] = upload; fail(409, "同名文件已存在") }
                    }
                    uploads[upload.id] = upload
                    return data(obj("id" to upload.id, "status" to upload.status, "skipped" to false))
                }
                val upload = upload(s[1])
                when (s.getOrNull(2)) {
                    "status" -> {}
                    "part" -> {
                        if (upload.status != "uploading") fail(409, "上传已结束")
                        return data(obj("url" to "$transferHost/v2/part?t=${ticket("part", upload.id, c.body.getInt("number").toString())}"))
                    }
                    "abort" -> if (upload.status == "uploading") upload.status = "aborted"
                    "complete" -> if (upload.status == "uploading") {
                        val bytes = ByteArrayOutputStream().apply { upload.parts.values.forEach(::write) }.toByteArray()
                        if (bytes.size.toLong() != upload.size) fail(409, "分片不完整")
                        sibling(upload.name, upload.parent)?.let { if (upload.policy == "replace") items.remove(it.id) else fail(409, "同名文件已存在") }
                        // file ids are 32 lowercase hex, the form the app sends and checks
                        upload.id.replace("-", "").let { items[it] = Item(it, uid, upload.name, false, upload.parent, bytes) }
                        upload.status = "completed"
                    }
                    else -> fail(404, "接口不存在")
                }
                data(obj("id" to upload.id, "status" to upload.status, "part_size" to partSize,
                    "parts" to arr(upload.parts.map { (number, bytes) -> obj("number" to number, "size" to bytes.size) })))
            }
            "archive" -> {
                val ids = c.body.getJSONArray("ids").strings().onEach { item(it) }
                data(obj("url" to "$transferHost/v2/zip", "ticket" to ticket("zip", *ids.toTypedArray())))
            }
            "manage" -> receipt(c, uid, s.getOrNull(1)) {
                val targets = (c.body.optJSONArray("ids")?.strings() ?: listOf(c.body.getString("id"))).map(::item)
                targets.forEach { target ->
                    when (c.body.getString("action")) {
                        "rename" -> target.name = c.body.getString("name")
                        "move" -> target.parent = c.body.getString("parent")
                        "star" -> target.starred = c.body.optBoolean("starred", true)
                        "unstar" -> target.starred = false
                        "trash" -> target.status = "trashed"
                        "restore" -> { target.status = "ready"; if (c.body.has("parent")) target.parent = c.body.getString("parent") }
                        else -> fail(400, "未知操作")
                    }
                    target.updated = System.currentTimeMillis()
                }
                obj("ok" to true, "items" to arr(targets.map(::row)))
            }
            else -> {
                val item = item(s[0])
                when (s.getOrNull(1)) {
                    "download" -> data(obj("url" to "$transferHost/v1/oss?t=${ticket("file", item.id)}"))
                    "preview" -> data(obj("url" to "$transferHost/v2/preview?t=${ticket("file", item.id)}",
                        "mime" to (mime(item) ?: fail(415, "此类文件不能预览"))))
                    "text" -> when {
                        kind(item) != "text" -> fail(415, "不是文本文件")
                        s.getOrNull(3) == "status" -> data(texts[s[2]] ?: fail(404, "未找到保存记录"))
                        c.method == "GET" -> data(obj("id" to item.id, "version" to item.version, "content" to String(item.bytes), "name" to item.name))
                        else -> {
                            val requestId = c.body.getString("request_id")
                            texts[requestId]?.let { return data(it) }
                            val saved = c.body.getInt("version") == item.version
                            if (saved) { item.bytes = c.body.getString("content").toByteArray(); item.version++; item.updated = System.currentTimeMillis() }
                            val result = obj("id" to item.id, "request_id" to requestId, "status" to if (saved) "completed" else "conflict", "version" to item.version)
                            texts[requestId] = result
                            data(result)
                        }
                    }
                    else -> fail(404, "接口不存在")
                }
            }
        }
    }

    /**
     * A write that carries a request id runs once: its receipt echoes the id, a repeat gets the
     * same receipt back, and GET {path}/{request id} reads it.
     */
    private fun receipt(c: Call, uid: Int, lookup: String?, write: () -> JSONObject): MockResponse {
        val path = c.path.removeSuffix("/$lookup")
        if (c.method == "GET") return data(receipts["$uid:$path/$lookup"] ?: fail(404, "未找到这个操作"))
        val key = "$uid:$path/${c.body.getString("request_id")}"
        receipts[key]?.let { return data(it) }
        return data(write().put("request_id", c.body.getString("request_id")).put("status", "completed").also { receipts[key] = it })
    }

    /** The transfer host: parts go up, files, previews and zip archives come down, each by its ticket. */
    private fun transfer(c: Call): MockResponse {
        val token = c.q("t") ?: Regex("(?:^|&)ticket=([a-f0-9]+)").find(String(c.bytes))?.groupValues?.get(1)
        val (kind, ids) = tickets[token] ?: fail(403, "传输凭据无效")
        fun file(id: String) = items[id] ?: fail(404, "文件不存在")
        fun bytes(value: ByteArray) = MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(value))
        return when (kind) {
            "part" -> {
                val upload = uploads[ids[0]] ?: fail(404, "上传任务不存在")
                upload.parts[ids[1].toInt()] = c.bytes
                MockResponse().setResponseCode(200)
            }
            "zip" -> bytes(ByteArrayOutputStream().also { out ->
                // a folder's files go in with their paths inside it
                fun put(zip: ZipOutputStream, item: Item, path: String) {
                    if (!item.folder) { zip.putNextEntry(ZipEntry(path)); zip.write(item.bytes); zip.closeEntry() }
                    else items.values.filter { it.parent == item.id && it.status == "ready" }.forEach { put(zip, it, "$path/${it.name}") }
                }
                ZipOutputStream(out).use { zip -> ids.map(::file).forEach { put(zip, it, it.name) } }
            }.toByteArray())
            else -> bytes(file(ids[0]).bytes)
        }
    }

    fun domain(c: Call): MockResponse {
        val login = b.login(c, "__Host-gs_domain_session")
        b.checkCsrf(c, login)
        val s = c.path.trim('/').split('/')
        val availabilityApi = s[1] == "domain-availability"
        val rest = s.drop(2)
        fun task(id: String?) = tasks[id] ?: fail(404, "任务不存在")
        // The app sends the field's raw text: names split at white space, commas and semicolons.
        fun domains() = (c.body.optJSONArray("domains")?.strings() ?: c.body.getString("domains").split(Regex("[\\s,，;；]+")))
            .map { it.trim().lowercase() }.filter { it.isNotEmpty() }.onEach {
            if (!it.matches(Regex("([a-z0-9-]+\\.)+[a-z]{2,}"))) fail(422, "域名格式无效：$it")
        }.ifEmpty { fail(422, "请填写域名") }
        fun credential(known: List<String>) { if (c.body.optString("credential") !in known) fail(422, "平台账号未授权") }
        fun confirm(target: JSONObject) {
            if (c.body.optString("confirmation") != target.getString("confirmation")) fail(422, "确认文字不一致")
        }
        fun execute(action: String, names: List<String>) = names.map { name ->
            if (action == "zone_add") zones += name
            else if (name.substringAfter('.').let { it !in zones && name !in zones }) return@map obj("domain" to name, "status" to "failed", "message" to "站点不存在，请先添加")
            obj("domain" to name, "status" to "succeeded", "message" to "${actions.first { it.getString("id") == action }.getString("label")} 已完成")
        }
        fun settle(target: JSONObject, results: List<JSONObject>) = target.put("results", arr(results))
            .put("state", when (results.count { it.getString("status") == "succeeded" }) { results.size -> "succeeded"; 0 -> "failed"; else -> "partial" })
        if (availabilityApi) return when {
            rest.isEmpty() -> data(obj("credentials" to arr(listOf(obj("id" to "aliyun", "label" to "阿里云账号"))), "zones" to arr(zones)))
            rest.size == 1 && c.method == "POST" -> {
                val id = c.body.getString("request_id")
                if (id !in availability) credential(listOf("aliyun"))
                data(availability.getOrPut(id) {
                    obj("id" to id, "request_id" to id, "credential" to c.body.opt("credential"), "state" to "succeeded", "created_at" to now(),
                        "results" to arr(domains().map { obj("domain" to it, "available" to (it !in zones), "status" to if (it in zones) "registered" else "available") }))
                })
            }
            rest.size == 1 -> data(arr(availability.values.reversed()))
            else -> data(availability[rest[1]] ?: fail(404, "任务不存在"))
        }
        // One authorised Cloudflare credential; the Cloudflare accounts saved under it are listed apart.
        val cloudflare = listOf("cloudflare")
        val metadata = { obj("credentials" to arr(listOf(obj("id" to "cloudflare", "label" to "Cloudflare 授权"))),
            "actions" to arr(actions), "accounts" to arr(accounts.values)) }
        return when (rest.firstOrNull()) {
            null -> data(metadata())
            "catalog" -> data(obj("actions" to arr(actions)))
            "preview" -> {
                val id = c.body.getString("request_id")
                tasks[id]?.let { return data(it) }
                val action = c.body.getString("action")
                if (actions.none { it.getString("id") == action }) fail(422, "未知操作")
                credential(cloudflare)
                val names = domains()
                val task = copy(c.body).put("id", id).put("kind", "task").put("domains", arr(names)).put("state", "preview_ready")
                    .put("confirmation", "执行${names.size}个域名").put("created_at", now())
                    .put("plan", arr(names.map { obj("domain" to it, "action" to action) }))
                tasks[id] = task
                data(task)
            }
            "tasks" -> when {
                rest.size == 1 -> data(arr(tasks.values.reversed()))
                rest.getOrNull(2) == "execute" -> {
                    val task = task(rest[1])
                    if (task.getString("state") != "preview_ready") return data(task)
                    confirm(task)
                    data(settle(task, execute(task.getString("action"), task.getJSONArray("domains").strings())))
                }
                else -> data(task(rest[1]))
            }
            "queues" -> when {
                rest.size == 1 -> data(arr(queues.values.reversed()))
                rest[1] == "review" -> {
                    val id = c.body.getString("request_id")
                    data(queues.getOrPut(id) {
                        val steps = c.body.getJSONArray("steps")
                        if (steps.length() == 0) fail(422, "组合任务没有步骤")
                        credential(cloudflare)
                        copy(c.body).put("id", id).put("kind", "queue").put("state", "review_ready").put("domains", arr(domains())).put("done", 0)
                            .put("confirmation", "执行${steps.length()}个步骤").put("created_at", now())
                    })
                }
                else -> {
                    val queue = queues[rest[1]] ?: fail(404, "组合任务不存在")
                    when (rest.getOrNull(2)) {
                        "start" -> if (queue.getString("state") in setOf("review_ready", "paused")) {
                            confirm(queue)
                            queue.put("state", "running")
                        }
                        "control" -> if (queue.getString("state") in setOf("review_ready", "paused", "running"))
                            queue.put("state", if (c.body.getString("action") == "pause") "paused" else "cancelled")
                        // A running queue carries out one step each time it is read, so it can be
                        // paused or cancelled between steps.
                        null -> if (queue.getString("state") == "running") {
                            val steps = queue.getJSONArray("steps").objects()
                            val done = queue.getInt("done")
                            val step = steps[done]
                            val results = queue.optJSONArray("results").objects() + execute(step.getString("action"), queue.getJSONArray("domains").strings())
                            queue.put("done", done + 1).put("results", arr(results))
                            if (done + 1 == steps.size) settle(queue, results)
                        }
                    }
                    data(queue)
                }
            }
            "templates" -> when (rest.getOrNull(1)) {
                null -> data(arr(templates.values))
                "save" -> {
                    val id = c.body.getString("id")
                    val revision = templates[id]?.getInt("revision") ?: 0
                    if (c.body.optInt("revision") != revision) fail(409, "模板已在别处修改")
                    data(copy(c.body).put("revision", revision + 1).also { templates[id] = it })
                }
                else -> data(templates[rest[1]] ?: fail(404, "模板不存在"))
            }
            "accounts" -> if (c.method == "POST") {
                val id = c.body.getString("request_id")
                if (id !in accounts) credential(cloudflare)
                accounts.getOrPut(id) {
                    obj("id" to id, "label" to "Cloudflare 账号 ${accounts.size + 1}", "credential" to c.body.getString("credential"))
                }
                data(obj("id" to id, "request_id" to id, "state" to "succeeded", "accounts" to arr(accounts.values)))
            } else data(obj("id" to rest.getOrNull(1), "accounts" to arr(accounts.values)))
            else -> fail(404, "接口不存在")
        }
    }

    /** The release site: a PUT of an .apk (with ?version_code=&version_name=) publishes it; the manifest names the newest. */
    fun release(c: Call): MockResponse {
        if (c.path == "/downloads/app-release.json") return json(manifest ?: fail(404, "尚无发布"))
        if (!c.path.endsWith(".apk")) fail(404, "不存在")
        if (c.method == "PUT") {
            packages[c.path] = c.bytes
            manifest = obj("version_code" to (c.q("version_code")?.toInt() ?: fail(400, "缺少 version_code")),
                "version_name" to (c.q("version_name") ?: fail(400, "缺少 version_name")), "url" to c.path,
                "notes" to c.q("notes").orEmpty(), "mandatory" to (c.q("mandatory") == "true"), "size" to c.bytes.size,
                "sha256" to MessageDigest.getInstance("SHA-256").digest(c.bytes).joinToString("") { "%02x".format(it) })
            return json(manifest!!)
        }
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(packages[c.path] ?: fail(404, "安装包不存在")))
    }
}
