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
)
