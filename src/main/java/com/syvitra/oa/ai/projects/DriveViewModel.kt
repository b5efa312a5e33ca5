/*
 * Handles uploads, downloads and previews for the drive project, and keeps a per-account record of
 * every resumable upload so that an interrupted transfer continues under its original id instead
 * of starting over. An upload first copies the source into app storage while hashing it. It then
 * saves the record, opens a server session, and transfer checks the cache again before sending
 * only the parts the server lacks. Folder and multi-file batches follow a saved plan, which
 * runFolder walks while saving progress after each entry. Public entry points set busy, do the
 * work on Dispatchers.IO, and show results only if the same identity is still signed in.
 */
package com.syvitra.oa.ai.projects

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.syvitra.oa.ai.DirectAiLogin
import com.syvitra.oa.ai.OaException
import com.syvitra.oa.ai.Settings
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject

/**
 * The defaults use the shared project client and transport, and transport below is derived from
 * the injected http client.
 */
class DriveViewModel @JvmOverloads constructor(
    app: Application,
    client: NativeProjectClient = NativeProjectClient(NativeProject.DRIVE),
    http: OkHttpClient = ProjectTransport.client,
) : NativeProjectViewModel(app, NativeProject.DRIVE, client) {
    /**
     * Holds the busy flag, message, progress and the uid string (subject) the state belongs to;
     * the entry points set busy before launching and clear it when they finish.
     */
    val transfers = mutableStateOf(DriveTransferState())
    val preview = mutableStateOf<DrivePreview?>(null)
    val textDrafts = mutableMapOf<String, String>()
    val folderBatch = mutableStateOf<JSONObject?>(null)
    /**
     * records stores one JSON object per uid, mapping upload id to record, plus a separate
     * "folder-<uid>" key holding the current batch plan.
     */
    private val settings = Settings(app); private val records = app.getSharedPreferences("native-drive-transfers-v1", Context.MODE_PRIVATE)
    /**
     * No cookies, no redirects and no automatic retry, so each part PUT is sent once per call and
     * its outcome is checked through the status endpoint; one-hour timeouts allow parts of up to 8
     * MiB on slow links.
     */
    internal val transport = http.newBuilder().cookieJar(CookieJar.NO_COOKIES).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).readTimeout(1, TimeUnit.HOURS).writeTimeout(1, TimeUnit.HOURS).build()
    /**
     * Runs on the main-thread scope so it can be called from the IO upload loop.
     */
    internal fun progress(identity: DirectAiLogin.Identity, name: String, done: Long, total: Long) {
        // For example, 3 MiB done of 12 MiB gives 0.25; a total of 0 gives null progress; updates
        // are dropped once busy is cleared or the account changes.
        viewModelScope.launch { if (same(identity) && transfers.value.busy) transfers.value = transfers.value.copy(progress = if (total > 0) (done.toDouble() / total).toFloat().coerceIn(0f, 1f) else null, name = name) }
    }
    private fun owner(): DirectAiLogin.Identity = settings.unifiedIdentity() ?: error("统一账户尚未登录")
    /**
     * A re-login with the same uid but a different cookie counts as a different session, and no
     * signed-in identity gives false.
     */
    internal fun same(identity: DirectAiLogin.Identity) = settings.unifiedIdentity()?.let { it.uid == identity.uid && it.cookie == identity.cookie } == true
    /**
     * A missing key loads as an empty object.
     */
    internal fun load(subject: String) = JSONObject(records.getString(subject, "{}") ?: "")
    /**
     * Read-modify-write that replaces the record under its own id; commit is synchronous and check
     * throws if the write fails.
     */
    internal fun persist(subject: String, record: JSONObject) { val next = load(subject).apply { put(record.getString("id"), record) }; check(records.edit().putString(subject, next.toString()).commit()) }
    fun refreshTransfers() {
        val identity = settings.unifiedIdentity(); val subject = identity?.uid?.toString().orEmpty()
        // Switching accounts discards the old state before rows are loaded.
        if (transfers.value.subject != subject) transfers.value = DriveTransferState(subject = subject)
        val rows = load(subject)
        transfers.value = transfers.value.copy(rows = rows.keys().asSequence().map { rows.getJSONObject(it) }.toList())
    }

    /**
     * Guards run in order: pending file operations, a running transfer, sign-in and grant, an
     * unsettled folder plan, then any unsettled file record.
     */
    fun upload(uri: Uri, parent: String, policy: String = "skip") {
        if (state.value.writing || state.value.pending.length() > 0) { transfers.value = transfers.value.copy(message = "请先核对原文件操作，再添加上传"); return }
        if (transfers.value.busy) return
        val identity = owner()
        val grant = snapshotGrant() ?: return
        val folderUnsettled = records.getString("folder-${identity.uid}", null)?.let { JSONObject(it).optString("state") !in setOf("completed", "cancelled") } == true
        if (folderUnsettled) { transfers.value = transfers.value.copy(message = "请先核对原文件夹上传"); return }
        val existing = load(identity.uid.toString())
        // Only completed, skipped, aborted and conflict count as settled; prepared or submitted
        // records block a new upload.
        if (existing.keys().asSequence().any { existing.getJSONObject(it).optString("state") !in setOf("completed", "skipped", "aborted", "conflict") }) {
            transfers.value = transfers.value.copy(message = "请先核对原上传，再添加新文件"); return
        }
        // busy is set before launching, so a second tap returns at the busy check.
        transfers.value = transfers.value.copy(busy = true, message = "正在缓存原文件，尚未上传", subject = identity.uid.toString(), progress = null, name = "")
        viewModelScope.launch {
            // A fresh UUID is used only for new uploads; runCatching keeps the failure for the
            // message.
            val result = withContext(Dispatchers.IO) { runCatching { uploadOne(uri, parent, policy, identity, grant, UUID.randomUUID().toString()) } }
            // If the account changed meanwhile, the state is reset only if it still belongs to the
            // old uid.
            if (!same(identity) && transfers.value.subject == identity.uid.toString()) transfers.value = DriveTransferState()
            if (same(identity)) { transfers.value = transfers.value.copy(busy = false, message = result.fold({ "上传处理已核验（同名文件按所选策略处理）" }, { "${it.message ?: "上传结果待核对"}；保留原任务，不会换编号重传" })); refreshTransfers(); refresh() }
        }
    }

    internal fun transfer(record: JSONObject, grant: NativeGrant, identity: DirectAiLogin.Identity) {
        val id = record.getString("id"); val file = File(record.getString("file"))
        // The cache must exist with the recorded size, because sending a different file under the
        // same id would corrupt the session.
        if (!file.isFile || file.length() != record.getLong("size")) error("原文件缓存缺失，不能盲目重传")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(64 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        // Lowercase hex SHA-256 of the whole cache must match the value recorded when it was
        // copied.
        if (digest.digest().joinToString("") { "%02x".format(it) } != record.getString("sha256")) error("原文件缓存校验不一致")
        val status = client.call(grant, "POST", "/api/drive/resumable/$id/status", JSONObject()) as JSONObject
        // The server already holds the whole file, so the record is closed and the cache removed
        // without sending anything.
        if (status.optString("status") in setOf("completed", "ready")) { record.put("state", "completed"); persist(identity.uid.toString(), record); file.delete(); return }
        if (status.optString("status") in setOf("aborted", "rejected", "conflict")) error("原上传处于${status.optString("status")}，请先核对")
        val partSize = status.optLong("part_size", 8L shl 20)
        // The server may set the part size, but only within 1 byte to 8 MiB; the default is 8 MiB.
        check(partSize in 1..(8L shl 20))
        val label = record.getString("name"); var doneBytes = 0L
        // Adds up the sizes of parts already on the server, so progress starts where the last
        // attempt stopped.
        for (part in jsonObjects(status.optJSONArray("parts"))) doneBytes += part.optLong("size")
        progress(identity, label, doneBytes, file.length())
        val done = jsonObjects(status.optJSONArray("parts")).map { it.getInt("number") }.toSet()
        // Ceiling division: 20 MiB with 8 MiB parts gives 3 parts; an empty file still gets one
        // part, of size 0.
        val count = maxOf(1, ((file.length() + partSize - 1) / partSize).toInt())
        for (number in 1..count) {
            // Stops between parts if the account changed.
            check(same(identity))
            if (number in done) continue
            val part = client.call(grant, "POST", "/api/drive/resumable/$id/part", JSONObject().put("number", number)) as JSONObject
            val target = part.getString("url")
            // Bytes go only to a URL that passes trustedDriveTransfer.
            check(trustedDriveTransfer(target))
            // For part 3 of the 20 MiB example, offset is 16 MiB and size is min(8, 4) = 4 MiB.
            val offset = (number - 1L) * partSize; val size = minOf(partSize, file.length() - offset)
            // Streams this part straight from the cached copy of the file.
            val body = object : RequestBody() {
                override fun contentType(): MediaType? = null
                // The length is fixed up front, so the body must write exactly size bytes.
                override fun contentLength() = size
                override fun writeTo(sink: BufferedSink) {
                    // A new file handle per writeTo means a repeated write starts again at offset.
                    RandomAccessFile(file, "r").use { input ->
                        input.seek(offset)
                        val buffer = ByteArray(64 * 1024); var written = 0L
                        while (written < size) {
                            check(same(identity))
                            // Each read is capped at the bytes still owed for this part, so it
                            // never spills into the next part.
                            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), size - written).toInt())
                            // End of file before size means the cache shrank, and the part is
                            // abandoned.
                            check(read >= 0)
                            sink.write(buffer, 0, read); written += read
                            progress(identity, record.getString("name"), offset + written, file.length())
                        }
                    }
                }
            }
            // A failed response throws and leaves the record submitted, so resume can ask the
            // server which parts arrived.
            transport.newCall(Request.Builder().url(target).header("Origin", NativeProject.DRIVE.origin).put(body).build()).execute().use { if (!it.isSuccessful) error("分片结果未确认，请沿原任务核对") }
            viewModelScope.launch { if (same(identity)) transfers.value = transfers.value.copy(message = "已上传分片 $number / $count") }
        }
        check(same(identity))
        // The identity is checked again before completing, so a switched account never finalises
        // this upload.
        val complete = client.call(grant, "POST", "/api/drive/resumable/$id/complete", JSONObject()) as JSONObject
        // Anything other than completed or ready leaves the record open for checking.
        if (complete.optString("status") !in setOf("completed", "ready")) error("合并结果待核对")
        record.put("state", "completed"); persist(identity.uid.toString(), record); file.delete()
    }

    /**
     * Only uploads recorded for the signed-in uid can be aborted.
     */
    fun abort(record: JSONObject) {
        if (transfers.value.busy) return
        val identity = owner(); val grant = snapshotGrant() ?: return; val id = record.getString("id")
        check(load(identity.uid.toString()).has(id))
        transfers.value = transfers.value.copy(busy = true, message = "正在核对并取消原上传", subject = identity.uid.toString(), progress = null, name = "")
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching {
                val current = load(identity.uid.toString())
                // Reloads inside the coroutine because the record may have been settled since the
                // tap.
                if (!current.has(id)) error("原上传已核对")
                val status = client.call(grant, "POST", "/api/drive/resumable/$id/status", JSONObject()) as JSONObject
                // Terminal states need no abort call; otherwise abort is sent and status is read
                // again, which must then be aborted or rejected.
                val confirmed = if (status.optString("status") in setOf("aborted", "completed", "ready", "rejected")) status else {
                    client.call(grant, "POST", "/api/drive/resumable/$id/abort", JSONObject())
                    (client.call(grant, "POST", "/api/drive/resumable/$id/status", JSONObject()) as JSONObject).also { if (it.optString("status") !in setOf("aborted", "rejected")) error("取消结果待核对") }
                }
                // Copies the stored record rather than the caller's object before changing it.
                val remove = JSONObject(current.getJSONObject(id).toString())
                // If the server already finished the upload, the local state becomes completed
                // rather than aborted.
                remove.put("state", if (confirmed.optString("status") in setOf("aborted", "rejected")) "aborted" else "completed")
                persist(identity.uid.toString(), remove); File(remove.getString("file")).delete()
            } }
            if (same(identity)) { transfers.value = transfers.value.copy(busy = false, message = if (result.isSuccess) "原上传状态已核验" else "取消结果待核对，请勿新建同名上传"); refreshTransfers(); refresh() } else if (transfers.value.subject == identity.uid.toString()) transfers.value = DriveTransferState()
        }
    }

    fun resume(record: JSONObject) {
        if (transfers.value.busy) return
        val identity = owner(); val grant = snapshotGrant() ?: return
        transfers.value = transfers.value.copy(busy = true, message = "正在核对原上传及已完成分片", subject = identity.uid.toString(), progress = null, name = "")
        // The record is looked up again by id from storage, so the stored copy is used rather than
        // the caller's.
        viewModelScope.launch { val result = withContext(Dispatchers.IO) { runCatching { val current = load(identity.uid.toString()); val id = record.getString("id"); if (!current.has(id)) error("原上传已核对"); resumeResult(identity, current.getJSONObject(id), grant).getOrThrow() } }
            if (!same(identity) && transfers.value.subject == identity.uid.toString()) transfers.value = DriveTransferState()
            if (same(identity)) { transfers.value = transfers.value.copy(busy = false, message = if (result.isSuccess) "原任务已核验完成" else "原上传仍待核对，不会创建新任务"); refreshTransfers(); refresh() } }
    }

    fun visit(id: String) {
        // Only 32-character lowercase hex ids are sent; failures are silent and refresh runs only
        // on success.
        if (!id.matches(Regex("[a-f0-9]{32}"))) return
        val grant = snapshotGrant() ?: return; val identity = owner()
        viewModelScope.launch { val result = withContext(Dispatchers.IO) { runCatching { client.call(grant, "POST", "/api/drive/visit", JSONObject().put("id", id)) } }
            if (result.isSuccess && same(identity)) refresh()
        }
    }

    fun openPreview(row: JSONObject) {
        if (transfers.value.busy) return
        val identity = owner(); val grant = snapshotGrant() ?: return
        transfers.value = transfers.value.copy(busy = true, message = "正在读取原件预览", subject = identity.uid.toString(), progress = null, name = "")
        viewModelScope.launch { val result = withContext(Dispatchers.IO) { openPreviewResult(identity, grant, row) }
            // A preview fetched for a signed-out account has its file deleted and is never shown.
            if (!same(identity)) { result.getOrNull()?.file?.delete(); if (transfers.value.subject == identity.uid.toString()) transfers.value = DriveTransferState(); return@launch }
            transfers.value = transfers.value.copy(busy = false, message = result.fold({ "已读取原件" }, { it.message ?: "预览未完成" })); if (result.isSuccess) preview.value = result.getOrThrow()
        }
    }

    /**
     * Deletes the preview's local file before dropping the reference.
     */
    fun closePreview() { preview.value?.file?.delete(); preview.value = null }

    fun download(row: JSONObject, destination: Uri) {
        if (transfers.value.busy) return
        val identity = owner(); val grant = snapshotGrant() ?: return
        transfers.value = transfers.value.copy(busy = true, message = "正在下载并核对文件", subject = identity.uid.toString(), progress = null, name = "")
        viewModelScope.launch { val result = withContext(Dispatchers.IO) { downloadResult(row, grant, identity, destination) }
            if (!same(identity) && transfers.value.subject == identity.uid.toString()) transfers.value = DriveTransferState()
            // Results are shown only to the same identity; otherwise the state is reset, as in
            // upload.
            if (same(identity)) transfers.value = transfers.value.copy(busy = false, message = if (result.isSuccess) "已保存到所选位置" else "下载或核验未完成，未修改网盘原文件")
        }
    }

    /**
     * The plan is built inside startBatch's IO block, not on the caller's thread.
     */
    fun uploadFolder(uri: Uri, parent: String, policy: String) = startBatch { driveFolderPlan(getApplication<Application>(), uri, parent, policy) }

    /**
     * One uri goes through the single-file path with its own UUID; an empty list does nothing.
     */
    fun uploadFiles(uris: List<Uri>, parent: String, policy: String) = when { uris.size == 1 -> upload(uris.single(), parent, policy); uris.isNotEmpty() -> startBatch { driveFilesPlan(getApplication<Application>(), uris, parent, policy) }; else -> Unit }

    /**
     * Applies the same settled-state checks as upload, in reverse order.
     */
    private fun startBatch(makePlan: () -> JSONObject) {
        if (state.value.writing || state.value.pending.length() > 0) { transfers.value = transfers.value.copy(message = "请先核对原文件操作，再添加上传"); return }
        if (transfers.value.busy) return
        val identity = owner(); val grant = snapshotGrant() ?: return
        val filesUnsettled = load(identity.uid.toString()).run { keys().asSequence().any { getJSONObject(it).optString("state") !in setOf("completed", "skipped", "aborted", "conflict") } }
        if (filesUnsettled) { transfers.value = transfers.value.copy(message = "请先核对原上传"); return }
        val older = records.getString("folder-${identity.uid}", null)?.let { JSONObject(it).optString("state") !in setOf("completed", "cancelled") } == true
        if (older) { transfers.value = transfers.value.copy(message = "请先核对原文件夹上传"); return }
        transfers.value = transfers.value.copy(busy = true, message = "正在读取文件夹清单，尚未上传", subject = identity.uid.toString(), progress = null, name = "")
        // The plan is saved before running, so a crash mid-batch can be continued by resumeFolder.
        viewModelScope.launch { val result = withContext(Dispatchers.IO) { runCatching { val plan = makePlan(); persistFolder(identity.uid.toString(), plan); runFolder(plan, grant, identity) } }
            finishFolder(identity, result)
        }
    }

    internal fun persistFolder(subject: String, plan: JSONObject) {
        check(records.edit().putString("folder-$subject", plan.toString()).commit())
    }

    fun loadFolderBatch() {
        val identity = owner()
        val saved = records.getString("folder-${identity.uid}", null)
        folderBatch.value = saved?.let(::JSONObject)
    }

    /**
     * Only marks the plan cancelled; finished folders and files stay on the server.
     */
    fun cancelFolder() {
        if (transfers.value.busy) return
        val identity = owner(); val saved = records.getString("folder-${identity.uid}", null) ?: return
        val plan = JSONObject(saved)
        val files = load(identity.uid.toString())
        // Refused while any file record is unsettled, so no open session is cut off from its plan.
        if (files.keys().asSequence().any { files.getJSONObject(it).optString("state") !in setOf("completed", "skipped", "aborted", "conflict") }) {
            transfers.value = transfers.value.copy(message = "请先核对或取消清单中的未完成上传，再停止文件夹任务")
            return
        }
        plan.put("state", "cancelled")
        persistFolder(identity.uid.toString(), plan)
        loadFolderBatch()
        transfers.value = transfers.value.copy(message = "已停止后续文件；已完成目录和文件保留，不做自动回滚")
    }

    /**
     * Runs the saved plan again: entries with a stored remote id skip folder creation, and
     * uploadOne returns early for completed or skipped ids.
     */
    fun resumeFolder() {
        if (transfers.value.busy) return
        val identity = owner(); val grant = snapshotGrant() ?: return
        val saved = records.getString("folder-${identity.uid}", null) ?: return
        val plan = JSONObject(saved)
        transfers.value = transfers.value.copy(busy = true, message = "正在沿原清单和原上传编号核对文件夹", subject = identity.uid.toString(), progress = null, name = "")
        viewModelScope.launch { val result = withContext(Dispatchers.IO) { runCatching { runFolder(plan, grant, identity) } }
            finishFolder(identity, result)
        }
    }

    /**
     * Same identity rule as the other entry points; on a switch, the folder view is cleared as
     * well.
     */
    private fun finishFolder(identity: DirectAiLogin.Identity, result: Result<Unit>) {
        if (same(identity)) {
            transfers.value = transfers.value.copy(busy = false, message = result.fold({ "文件夹上传清单已核验完成" }, { "${it.message ?: "文件夹上传待核对"}；保留原清单和原编号" }))
            loadFolderBatch(); refreshTransfers(); refresh()
        } else if (transfers.value.subject == identity.uid.toString()) { transfers.value = DriveTransferState(); folderBatch.value = null }
    }

    /**
     * mapping links plan entry ids to server folder ids and is rebuilt on each run; a parent entry
     * must come before its children or the lookup throws.
     */
    internal fun runFolder(plan: JSONObject, grant: NativeGrant, identity: DirectAiLogin.Identity) {
        val mapping = mutableMapOf<String, String>()
        for (entry in jsonObjects(plan.getJSONArray("entries"))) {
            check(same(identity)); val id = entry.getString("id")
            // A blank parent_entry means the item sits directly under the plan's root parent.
            val parent = entry.optString("parent_entry").takeIf { it.isNotBlank() }?.let { mapping[entry.getString("parent_entry")] ?: error("原目录映射缺失") } ?: plan.getString("parent")
            if (entry.optBoolean("folder")) {
                // The folder is created with merge and the entry's id, and the returned id is
                // saved at once, so a rerun does not create it again.
                val remote = entry.optString("remote").ifBlank {
                    (client.call(grant, "POST", "/api/drive/folders", JSONObject().put("id", id).put("name", entry.getString("name")).put("parent", parent).put("merge", true)) as JSONObject).getString("id").also { entry.put("remote", it); persistFolder(identity.uid.toString(), plan) }
                }
                mapping[id] = remote
                continue
            }
            val uri = Uri.parse(entry.getString("uri")); val policy = plan.getString("policy")
            // The entry id serves as the upload id, so a rerun finds the existing record instead
            // of starting a new upload.
            uploadOne(uri, parent, policy, identity, grant, id)
            // done is saved after each file, keeping the stored plan in step with the server.
            entry.put("done", true); persistFolder(identity.uid.toString(), plan)
        }
        // Marking the plan completed lets new uploads start.
        plan.put("state", "completed"); persistFolder(identity.uid.toString(), plan)
    }

    internal fun uploadOne(uri: Uri, parent: String, policy: String, identity: DirectAiLogin.Identity, grant: NativeGrant, id: String) {
        val existing = load(identity.uid.toString()).optJSONObject(id)
        // A known id is never copied again; its cached file and stored fields are used.
        if (existing != null) {
            if (existing.optString("state") in setOf("completed", "skipped")) return
            val status = runCatching { client.call(grant, "POST", "/api/drive/resumable/$id/status", JSONObject()) }
            val missing = status.exceptionOrNull() as? OaException
            // 404 means the server has no session for this id, so it is recreated from the stored
            // fields; any other status error is rethrown.
            if (missing?.status == 404) {
                check(same(identity))
                val initial = client.call(grant, "POST", "/api/drive/resumable", JSONObject().put("id", id).put("name", existing.getString("name")).put("size", existing.getLong("size")).put("parent", existing.getString("parent")).put("policy", existing.getString("policy"))) as JSONObject
                // Under the chosen policy the server can decline the file, which closes the record
                // and drops the cache.
                if (initial.optBoolean("skipped")) { existing.put("state", "skipped"); persist(identity.uid.toString(), existing); File(existing.getString("file")).delete(); return }
            } else status.getOrThrow()
            transfer(existing, grant, identity); return
        }
        val app = getApplication<Application>()
        // Falls back to the last path segment, then a fixed name, when the provider gives no
        // display name.
        val name = app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "文件"
        // The cache lives under filesDir/native-drive/<uid>/<id>.
        val source = File(File(app.filesDir, "native-drive/${identity.uid}").apply(File::mkdirs), id)
        try {
            val digest = MessageDigest.getInstance("SHA-256"); var size = 0L
            // Copies while hashing and counting, stops above 1 GiB or on an account change, and
            // syncs to disk before the record refers to it.
            app.contentResolver.openInputStream(uri)!!.use { input -> source.outputStream().use { output -> val buffer = ByteArray(64 * 1024); while (true) { check(same(identity)); val read = input.read(buffer); if (read < 0) break; size += read; if (size > 1L shl 30) error("单文件最大1GiB"); digest.update(buffer, 0, read); output.write(buffer, 0, read) }; output.fd.sync() } }
            check(same(identity))
            val prepared = JSONObject().put("id", id).put("name", name).put("size", size).put("parent", parent).put("policy", policy).put("file", source.absolutePath).put("sha256", digest.digest().joinToString("") { "%02x".format(it) }).put("state", "prepared")
            persist(identity.uid.toString(), prepared)
            // submitted is saved before the request, so a crash after it leaves a record that the
            // existing-record path can check against the server.
            prepared.put("state", "submitted"); persist(identity.uid.toString(), prepared)
            val initial = client.call(grant, "POST", "/api/drive/resumable", JSONObject().put("id", id).put("name", name).put("parent", parent).put("size", size).put("policy", policy)) as JSONObject
            if (initial.optBoolean("skipped")) { prepared.put("state", "skipped"); persist(identity.uid.toString(), prepared); source.delete(); return }
            transfer(prepared, grant, identity)
        } catch (error: Exception) { if (!load(identity.uid.toString()).has(id)) source.delete(); throw error }
    }
}
