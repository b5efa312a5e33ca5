package com.syvitra.oa.ai

/**
 * 备忘录页状态。
 */
data class NotesState(
    val items: List<Note> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 20,
    val hasMore: Boolean = false,
    val loading: Boolean = false,          // 首页与分页加载中
    val saving: Boolean = false,
    val syncing: Boolean = false,          // 后台同步中
    val syncError: String = "",
    val error: String = "",
    val notice: String = "",
    val keyword: String = "",

    // ── 编辑器草稿 ────────────────────────────────────────────
    val current: Note? = null,             // 正在编辑的已存笔记快照
    val isNewDraft: Boolean = true,
    val draftTitle: String = "",
    val draftBody: String = "",
    val draftPinned: Boolean = false,
    val dirty: Boolean = false,            // 草稿相对 current 有未保存改动
    val conflict: Boolean = false,         // 保存冲突
    val serverNote: Note? = null,
    val savedAt: String = "",              // 保存时间标记
    val leaving: Boolean = false,          // 退出确认
    val preview: Boolean = false,
    val shortcuts: List<NoteShortcut>? = null,
    // 恢复的草稿所绑定记事的 id 与标题
    val selectedToken: String = "",
    val selectedTitle: String = "",
) {
    val selected: Note? get() = current
    val selectedId: Int? get() = current?.id
    val creatingNew: Boolean get() = isNewDraft
    val currentPage: Int get() = page
    val totalPages: Int get() = maxOf(1, (total + pageSize - 1) / pageSize)
}

/** 快捷插入项：token 是插入正文的文本，label 是显示名。 */
data class NoteShortcut(val token: String, val label: String) {
    override fun toString() = label
}
