package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 记事本：列表、检索、分页、编辑、本地草稿、新建回执与版本冲突。 */
class NotesViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = Settings(application)
    internal val api = Api(settings)
    internal val draftStore = NotesDraftStore(application)
    val state = mutableStateOf(NotesState())
    // Set once a receipt lookup found no create for the pending request, so a second POST is safe.
    private var receiptMissing = false
    // True while the new draft in the editor has not been sent as a create; such a draft is bound to a confirmed create only when it holds the same text.
    private var newDraftUnsent = true

    init {
        restoreLocalDraft()
        refreshShortcuts()
        refresh()
    }

    internal fun encode(value: String?): String = URLEncoder.encode(value.orEmpty(), "UTF-8")

    private fun update(block: (NotesState) -> NotesState) { state.value = block(state.value) }

    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    private fun message(error: Throwable) = error.message?.takeIf(String::isNotBlank) ?: "请求失败"

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))

    // ── 列表 ────────────────────────────────────────────────
    fun refresh() = loadPage(state.value.page)

    fun search(keyword: String) {
        update { it.copy(keyword = keyword.trim()) }
        loadPage(1)
    }

    fun goToPage(delta: Int) {
        val target = state.value.page + delta
        if (target >= 1) loadPage(target)
    }

    private fun loadPage(target: Int, background: Boolean = false) {
        val s = state.value
        update { if (background) it.copy(syncing = true) else it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val data = io { loadPageData(target, s.pageSize, s.keyword, this@NotesViewModel, settings.snapshot()) }
                val array = data.optJSONArray("items")
                val items = (0 until (array?.length() ?: 0)).map { Note.from(array!!.getJSONObject(it)) }
                val total = data.optInt("total", items.size)
                update {
                    it.copy(
                        items = items, total = total, page = target,
                        hasMore = data.optBoolean("has_more", target * s.pageSize < total),
                        syncError = "",
                    )
                }
            } catch (e: Exception) {
                update { if (background) it.copy(syncError = message(e)) else it.copy(error = message(e)) }
            } finally {
                update { it.copy(loading = false, syncing = false) }
            }
        }
    }

    /** 后台同步：重读当前页；未改动的已选记事同时换成服务器副本。 */
    fun syncFromServer() {
        val s = state.value
        if (s.syncing || s.saving || s.loading) return
        loadPage(s.page, background = true)
        val selected = s.current ?: return
        if (s.dirty || s.conflict) return
        viewModelScope.launch {
            runCatching { io { loadFreshNote(this@NotesViewModel, settings.snapshot(), selected) } }
                .onSuccess { fresh ->
                    update {
                        if (it.current?.id != fresh.id || it.dirty || it.saving) it
                        else it.copy(current = fresh, draftTitle = fresh.title, draftBody = fresh.body, draftPinned = fresh.pinned)
                    }
                }
        }
    }

    suspend fun collectResumeNotices() {
        if (hasUnconfirmedCreate()) {
            update { it.copy(notice = "有一条新建记事尚未确认是否保存成功，可点「同」核对") }
        }
        SyncLoop(this)()
    }

    // ── 选择与编辑 ───────────────────────────────────────────
    fun selectNote(note: Note) {
        val s = state.value
        if (s.dirty && s.current?.id != note.id) {
            persistLocalDraft()
            update { it.copy(error = "当前草稿尚未保存，请先保存或放弃草稿") }
            return
        }
        if (s.current?.id == note.id && s.dirty) return
        update {
            it.copy(
                current = note, isNewDraft = false, draftTitle = note.title, draftBody = note.body,
                draftPinned = note.pinned, dirty = false, conflict = false, serverNote = null,
                savedAt = "", preview = false, error = "",
            )
        }
        loadSelectedDetail(note.id)
    }

    fun onOpen(note: Note) = selectNote(note)

    fun loadSelectedDetail(id: Int) {
        val note = state.value.current?.takeIf { it.id == id }
            ?: state.value.items.firstOrNull { it.id == id } ?: return
        viewModelScope.launch {
            try {
                val full = io { loadFullNote(this@NotesViewModel, settings.snapshot(), note) }
                update {
                    // Under unsaved edits only the same version may replace the base; a newer one is
                    // left to the save's version check.
                    if (it.current?.id != id) it
                    else if (it.dirty || it.conflict) { if (it.current.version == full.version) it.copy(current = full) else it }
                    else it.copy(current = full, draftTitle = full.title, draftBody = full.body, draftPinned = full.pinned)
                }
            } catch (e: Exception) {
                update { it.copy(error = message(e)) }
            }
        }
    }

    fun recoveredSelected(token: String, title: String): Note? =
        state.value.items.firstOrNull { it.id.toString() == token }
            ?: token.toIntOrNull()?.let { Note(it, title, "", false, 0, "", "") }

    fun startNewNote() {
        if (state.value.dirty) {
            persistLocalDraft()
            update { it.copy(error = "当前草稿尚未保存，请先保存或放弃草稿") }
            return
        }
        update {
            it.copy(
                current = null, isNewDraft = true, draftTitle = "", draftBody = "", draftPinned = false,
                dirty = false, conflict = false, serverNote = null, savedAt = "", preview = false,
            )
        }
        newDraftUnsent = true
    }

    fun onDraftChanged(title: String, body: String) {
        update { dirtied(it.copy(draftTitle = title, draftBody = body)) }
    }

    fun onPinChanged(pinned: Boolean) {
        update { dirtied(it.copy(draftPinned = pinned)) }
    }

    private fun dirtied(s: NotesState): NotesState {
        val base = s.current
        val dirty = if (base == null) s.draftTitle.isNotBlank() || s.draftBody.isNotBlank() || s.draftPinned
        else s.draftTitle != base.title || s.draftBody != base.body || s.draftPinned != base.pinned
        return s.copy(dirty = dirty)
    }

    fun previewSelected(preview: Boolean) = update { it.copy(preview = preview) }

    fun clearError() = update { it.copy(error = "") }

    // ── 快捷插入 ─────────────────────────────────────────────
    fun refreshShortcuts() {
        val now = LocalDateTime.now()
        update {
            it.copy(
                shortcuts = listOf(
                    NoteShortcut(now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), "日期"),
                    NoteShortcut(now.format(DateTimeFormatter.ofPattern("HH:mm")), "时间"),
                    NoteShortcut("\n- [ ] ", "待办"),
                ),
            )
        }
    }

    fun applyShortcut(token: String) {
        val s = state.value
        if (s.conflict) return
        onDraftChanged(s.draftTitle, s.draftBody + token)
    }

    // ── 本地草稿 ─────────────────────────────────────────────
    fun persistLocalDraft() {
        val s = state.value
        if (!s.dirty) {
            draftStore.clearDraft(settings.baseUrl, settings.userId, settings.lastEmail)
            return
        }
        val base = s.current
        draftStore.saveDraft(
            settings.baseUrl, settings.userId, settings.lastEmail,
            NotesDraftStore.Draft(
                title = s.draftTitle, body = s.draftBody, pinned = s.draftPinned,
                boundId = base?.id ?: 0, boundVersion = base?.version ?: 0,
                boundTitle = base?.title.orEmpty(), boundBody = base?.body.orEmpty(),
                boundPinned = base?.pinned ?: false,
            ),
        )
    }

    fun leaveWithLocalDraft() = persistLocalDraft()

    private fun restoreLocalDraft() {
        val draft = draftStore.loadDraft(settings.baseUrl, settings.userId, settings.lastEmail) ?: return
        val bound = if (draft.boundId > 0) {
            Note(draft.boundId, draft.boundTitle, draft.boundBody, draft.boundPinned, draft.boundVersion, "", "")
        } else null
        if (bound == null) newDraftUnsent = false
        update {
            dirtied(
                it.copy(
                    current = bound, isNewDraft = bound == null, draftTitle = draft.title,
                    draftBody = draft.body, draftPinned = draft.pinned,
                    selectedToken = bound?.id?.toString().orEmpty(), selectedTitle = bound?.title.orEmpty(),
                    notice = "已恢复本地草稿",
                ),
            )
        }
    }

    // ── 保存 ────────────────────────────────────────────────
    fun saveSelected() {
        viewModelScope.launch { flush() }
    }

    suspend fun saveIfDirtyQuiet() {
        val s = state.value
        if (s.dirty && !s.saving && !s.conflict) FlushObserver(this)()
    }

    /** 保存草稿：新建走 POST（先落盘提交快照），已有记事先核对服务器版本再 PATCH。 */
    suspend fun flush() {
        val s = state.value
        if (!s.dirty || s.saving || s.conflict) return
        val current = s.current
        // A new note with neither title nor body is a blank draft: nothing is sent.
        if (current == null && s.draftTitle.isBlank() && s.draftBody.isBlank()) return
        // A new draft already sent once goes through the receipt check and keeps its request id.
        if (current == null && !newDraftUnsent && hasUnconfirmedCreate()) {
            retrySaveWithReceipt()
            return
        }
        val payload = JSONObject()
            .put("title", s.draftTitle).put("body", s.draftBody).put("pinned", if (s.draftPinned) 1 else 0)
        update { it.copy(saving = true, error = "") }
        try {
            if (current == null) create(payload, s) else patch(current, payload, s)
        } finally {
            update { it.copy(saving = false) }
        }
    }

    private suspend fun create(payload: JSONObject, sent: NotesState) {
        val requestId = UUID.randomUUID().toString()
        payload.put("client_request_id", requestId)
        val pending = NotesDraftStore.UnconfirmedCreate(sent.draftTitle, sent.draftBody, System.currentTimeMillis(), requestId)
        try {
            io { awaitSaveUnconfirmed(this, settings.baseUrl, settings.userId, settings.lastEmail, pending) }
        } catch (e: Exception) {
            update { it.copy(error = message(e)) }
            return
        }
        receiptMissing = false
        newDraftUnsent = false
        try {
            adoptCreated(Note.from(io { awaitSaveCreated(this, payload) }), sent)
        } catch (e: OaException) {
            // A 4xx answer means the server refused the create, so nothing is pending any more.
            if (e.status in 400..499) clearUnconfirmed()
            update { it.copy(error = if (e.status in 400..499) message(e) else "保存结果未确认：${message(e)}") }
        } catch (e: Exception) {
            update { it.copy(error = "保存结果未确认：${message(e)}") }
        }
    }

    private fun adoptCreated(note: Note, sent: NotesState) {
        clearUnconfirmed()
        receiptMissing = false
        update {
            val items = listOf(note) + it.items.filter { n -> n.id != note.id }
            // The editor takes the note only while it still shows the new draft that was sent.
            val changed = it.draftTitle != sent.draftTitle || it.draftBody != sent.draftBody || it.draftPinned != sent.draftPinned
            if (it.current != null && it.current.id != note.id || it.current == null && newDraftUnsent && changed) return@update it.copy(items = items, error = "")
            it.copy(current = note, isNewDraft = false, dirty = changed, savedAt = now(), error = "", items = items)
        }
        persistLocalDraft()
        refresh()
    }

    private suspend fun patch(current: Note, payload: JSONObject, sent: NotesState) {
        try {
            val fresh = Note.from(io { awaitSaveFresh(this, current) })
            if (fresh.version != current.version) {
                showConflict(fresh)
                return
            }
            payload.put("version", current.version)
            val saved = Note.from(io { awaitSaveUpdated(this, current, payload) })
            update {
                val changed = it.draftTitle != sent.draftTitle || it.draftBody != sent.draftBody || it.draftPinned != sent.draftPinned
                it.copy(
                    current = saved, dirty = changed, savedAt = now(),
                    items = it.items.map { n -> if (n.id == saved.id) saved else n },
                )
            }
            persistLocalDraft()
        } catch (e: OaException) {
            if (e.status == 409) {
                runCatching { Note.from(io { awaitSaveFreshNote(this, current) }) }
                    .onSuccess { showConflict(it) }
                    .onFailure { err -> update { it.copy(error = message(err)) } }
            } else {
                update { it.copy(error = message(e)) }
            }
        } catch (e: Exception) {
            update { it.copy(error = message(e)) }
        }
    }

    private fun showConflict(server: Note) {
        update { it.copy(conflict = true, serverNote = server) }
        persistLocalDraft()
    }

    // ── 未确认的新建 ─────────────────────────────────────────
    private fun pendingCreate() = draftStore.loadUnconfirmed(settings.baseUrl, settings.userId, settings.lastEmail)

    private fun clearUnconfirmed() = draftStore.clearUnconfirmed(settings.baseUrl, settings.userId, settings.lastEmail)

    fun hasUnconfirmedCreate(): Boolean = pendingCreate() != null

    fun canRetryCreate(): Boolean = receiptMissing && !state.value.saving && hasUnconfirmedCreate()

    fun syncPendingCreate() {
        if (!hasUnconfirmedCreate()) {
            update { it.copy(notice = "没有待确认的新建记事") }
            return
        }
        reconcileUnconfirmedCreate()
    }

    /** 按 client_request_id 查新建回执：已建则采用服务器记事，未建则允许重试。 */
    fun reconcileUnconfirmedCreate() {
        val pending = pendingCreate() ?: return
        viewModelScope.launch {
            try {
                val found = io { reconcileUnconfirmedCreateReceipt(this@NotesViewModel, pending) }.optJSONObject("note")
                if (found != null) adoptCreated(Note.from(found), state.value.copy(draftTitle = pending.title, draftBody = pending.body))
                else {
                    receiptMissing = true
                    update { it.copy(error = "服务器没有收到这条新建，可重试保存") }
                }
            } catch (e: Exception) {
                update { it.copy(error = message(e)) }
            }
        }
    }

    /** 再查一次回执；仍未建时用同一个 client_request_id 重新提交。 */
    fun retrySaveWithReceipt() {
        val pending = pendingCreate() ?: return
        update { it.copy(saving = true, error = "") }
        viewModelScope.launch {
            val sent = state.value.copy(draftTitle = pending.title, draftBody = pending.body)
            try {
                val found = io { retrySaveWithReceiptReceipt(this@NotesViewModel, pending) }.optJSONObject("note")
                val created = found ?: io {
                    retrySaveWithReceiptCreated(
                        this@NotesViewModel,
                        JSONObject().put("title", pending.title).put("body", pending.body)
                            .put("pinned", if (state.value.draftPinned) 1 else 0)
                            .put("client_request_id", pending.clientRequestId),
                    )
                }
                adoptCreated(Note.from(created), sent)
            } catch (e: Exception) {
                update { it.copy(error = "保存结果未确认：${message(e)}") }
            } finally {
                update { it.copy(saving = false) }
            }
        }
    }

    // ── 删除与放弃草稿 ───────────────────────────────────────
    fun deleteCurrent() {
        val current = state.value.current ?: return
        viewModelScope.launch {
            try {
                io { deleteCurrentNote(this@NotesViewModel, current) }
                draftStore.clearDraft(settings.baseUrl, settings.userId, settings.lastEmail)
                newDraftUnsent = true
                update {
                    it.copy(
                        items = it.items.filter { n -> n.id != current.id }, current = null, isNewDraft = true,
                        draftTitle = "", draftBody = "", draftPinned = false, dirty = false, conflict = false,
                        serverNote = null, savedAt = "", notice = "已删除",
                    )
                }
                refresh()
            } catch (e: Exception) {
                update { it.copy(error = message(e)) }
            }
        }
    }

    fun deleteSelected() = deleteCurrent()

    /** 放弃本地草稿，换成服务器当前版本。 */
    fun discardDraft() {
        val current = state.value.current
        draftStore.clearDraft(settings.baseUrl, settings.userId, settings.lastEmail)
        if (current == null) {
            update { it.copy(draftTitle = "", draftBody = "", draftPinned = false, dirty = false) }
            newDraftUnsent = true
            return
        }
        viewModelScope.launch {
            try {
                val fresh = Note.from(io { discardDraftFresh(this@NotesViewModel, current) })
                update {
                    it.copy(
                        current = fresh, draftTitle = fresh.title, draftBody = fresh.body, draftPinned = fresh.pinned,
                        dirty = false, conflict = false, serverNote = null, error = "",
                        items = it.items.map { n -> if (n.id == fresh.id) fresh else n },
                    )
                }
            } catch (e: Exception) {
                update { it.copy(error = message(e)) }
            }
        }
    }
}
