/*
 * Draws a notes screen with two views, switched by `showLibrary`: a paged, searchable list of
 * notes and an editor for one note. All data comes from `model.state`, and every action is a call
 * on `NotesViewModel`; the composable itself only keeps flags for the view choice and three
 * confirmation dialogs. A lifecycle observer calls `persistLocalDraft` and launches
 * `saveIfDirtyQuiet` on pause or stop, and a `repeatOnLifecycle` block runs `collectResumeNotices`
 * while the screen is resumed. System back and the top-bar arrows both go through `back()`, which
 * leaves the editor, exits, or asks for confirmation. `NoteListItem` draws one list row, and
 * `formatNoteDate` shortens its timestamp.
 */
package com.syvitra.oa.ai

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * `viewModel()` as the default gives the instance scoped to the nearest ViewModelStoreOwner, so
 * the same model survives recompositions and configuration changes unless a caller passes one in.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun NotesScreen(
    onBack: () -> Unit,
    model: NotesViewModel = viewModel(),
) {
    // Reading fields through this delegate subscribes the composable to the state holder, so any
    // new state value from the model recomposes the whole screen.
    val state by model.state
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Kept as a holder, not only a delegate, because the holder object itself is handed to
    // `NotesServerVersionContent`; the flag that composable receives is the same one the discard
    // dialog at the end reads.
    val showDiscardConfirmState = remember { mutableStateOf(false) }
    var showDiscardConfirm by showDiscardConfirmState
    var showLeaveConfirm by remember { mutableStateOf(false) }
    // 双视图：列表 / 编辑详情
    val showLibraryState = remember { mutableStateOf(true) }
    // `true` means the list and `false` the editor, and the screen starts on the list. The holder
    // is passed whole to `NotesPageBar` so both share one flag. It lives in `remember`, not
    // `rememberSaveable`, so a recreated composition starts on the list again.
    var showLibrary by showLibraryState

    // 换页或检索时回到列表顶部
    val libraryScroll = rememberLazyListState()
    // The keys are `page` and `keyword`, so the effect also runs on first composition. A change to
    // `items` alone does not scroll. `scrollToItem` jumps without animation.
    LaunchedEffect(state.page, state.keyword) { libraryScroll.scrollToItem(0) }

    // 切后台/关屏时保存本地草稿
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, `onDispose` removes the old observer
    // before a new one is added. It is also removed when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        // Both events are handled, so an ordinary move to the background runs the pair twice, once
        // at ON_PAUSE and again at ON_STOP.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE ||
                event == Lifecycle.Event.ON_STOP
            ) {
                // 先写本地草稿，再在后台协程中静默保存（不阻塞）
                model.persistLocalDraft()
                // `persistLocalDraft` is called before the coroutine starts, so that call does not
                // depend on the coroutine running. The launched save belongs to the composition's
                // scope and is cancelled if the screen leaves composition first.
                scope.launch { model.saveIfDirtyQuiet() }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Decides in three cases. In the editor, it calls `persistLocalDraft` and shows the list
    // without leaving. In the list, it leaves only when `dirty`, `saving` and `conflict` are all
    // false and `hasUnconfirmedCreate()` is false. Otherwise it opens the leave dialog; for
    // example, the list with `saving = true` shows the dialog instead of exiting.
    fun back() {
        if (!showLibrary) {
            // 编辑视图按返回：先落盘本地草稿，再回列表
            model.persistLocalDraft()
            showLibrary = true
        } else if (!state.dirty && !state.saving && !state.conflict && !model.hasUnconfirmedCreate()) {
            onBack()
        } else {
            showLeaveConfirm = true
        }
    }
    // With no `enabled` argument the handler is always active, so system back never skips `back()`
    // in either view.
    BackHandler { back() }

    // 页面处于前台期间运行，离开前台时取消
    LaunchedEffect(model, lifecycleOwner) {
        // `repeatOnLifecycle` starts the block each time the lifecycle reaches RESUMED and cancels
        // it when it drops below. `collectResumeNotices` therefore runs again after every resume
        // and stops on every pause. Changing `model` or `lifecycleOwner` restarts the whole
        // effect.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            model.collectResumeNotices()
        }
    }

    // Confirm calls `leaveWithLocalDraft`, hides the dialog, then calls `onBack`. Dismiss and
    // tapping outside only hide it and keep the screen.
    if (showLeaveConfirm) {
        AlertDialog(
            onDismissRequest = { showLeaveConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    model.leaveWithLocalDraft()  // 保留本地草稿后离开
                    showLeaveConfirm = false
                    onBack()
                }) { Text("放弃修改") }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveConfirm = false }) { Text("继续编辑") }
            },
            title = { Text("发现未保存内容") },
            text = { Text("的修改尚未保存。退出后将草稿保存在本地，联网后可继续同步。") },
        )
    }

    // imePadding：输入时内容随键盘上推
    Scaffold(
        modifier = Modifier.imePadding(),
        containerColor = if (showLibrary)
            MaterialTheme.colorScheme.surfaceContainerLow
        else
            MaterialTheme.colorScheme.surface,
        topBar = {
            // 列表 / 编辑 双视图各自的顶栏
            if (showLibrary) {
                // The list bar's actions call `refresh` and `syncPendingCreate` directly, with no
                // guard on `loading` or `saving`.
                TopAppBar(
                    title = { Text("记事本") },
                    navigationIcon = { IconButton(onClick = { back() }) { Text("←") } },
                    actions = {
                        IconButton(onClick = { model.refresh() }) { Text("刷") }
                        IconButton(onClick = { model.syncPendingCreate() }) { Text("同") }
                    },
                )
            } else {
                // Uses `state.selected` when it is non-null, otherwise asks `recoveredSelected`
                // with the stored token and title. The title text picks the new-note label only
                // when `creatingNew` is set and `selectedId` is still null. Otherwise a blank
                // title such as "  " becomes "(无标题)", and a null `editTitle` falls back to "记事".
                val editTitle = state.selected ?: model.recoveredSelected(
                    state.selectedToken, state.selectedTitle,
                )
                TopAppBar(
                    title = {
                        Column {
                            Text(
                                if (state.creatingNew && state.selectedId == null) "新建事项"
                                else (editTitle?.title?.ifBlank { "(无标题)" } ?: "记事"),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // Shows `currentPage` over `totalPages`; for example, 2 and 5 give
                            // "2/5 页".
                            Text(
                                "${state.currentPage}/${state.totalPages} 页",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    },
                    navigationIcon = { IconButton(onClick = { back() }) { Text("←") } },
                    actions = {
                        TextButton(onClick = { model.saveSelected() }, enabled = !state.saving) {
                            // `saving` is checked first, so a save in progress shows "保存中" even
                            // while `dirty` is true. The button is disabled during a save, but
                            // when nothing is dirty it still calls `saveSelected`.
                            Text(
                                when {
                                    state.saving -> "保存中"
                                    !state.dirty -> "已保存"
                                    else -> "保存"
                                },
                            )
                        }
                        TextButton(
                            onClick = { model.previewSelected(!state.preview) },
                        ) { Text(if (state.preview) "继续编辑" else "预览") }
                    },
                )
            }
        },
        // 编辑视图底部：快捷插入条
        bottomBar = {
            if (!showLibrary) {
                // The whole bar scrolls sideways as one column. `navigationBarsPadding` keeps it
                // above the system navigation area, while the Scaffold's `imePadding` lifts it
                // with the keyboard.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceContainer)
                        .navigationBarsPadding()
                        .horizontalScroll(androidx.compose.foundation.rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // `orEmpty()` turns a null shortcut list into empty text. Otherwise each
                        // entry's `toString()` is joined with two spaces.
                        Text(
                            state.shortcuts.orEmpty().joinToString("  "),
                            modifier = Modifier.padding(vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Calls `refreshShortcuts` directly.
                        TextButton(onClick = { model.refreshShortcuts() }) { Text("刷新") }
                    }
                    // 最多 8 个快捷项，流式折行
                    FlowRow(
                        modifier = Modifier.padding(bottom = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Only the first eight entries become chips; a list of 12 shows items 1–8
                        // and leaves the rest only in the text line above. Each chip sends its
                        // `token` to `applyShortcut`.
                        state.shortcuts.orEmpty().take(8).forEach { item ->
                            AssistChip(
                                onClick = { model.applyShortcut(item.token) },
                                label = { Text(item.label) },
                            )
                        }
                    }
                }
            } else {
                // 列表视图底部：分页条
                NotesPageBar(showLibraryState, model.state, model)
            }
        },
        // 列表视图：新建事项
        floatingActionButton = {
            if (showLibrary) {
                // `startNewNote` is called before the view flips, in the same click, and the
                // button is composed only in the list view.
                ExtendedFloatingActionButton(
                    text = { Text("新建事项") },
                    icon = { Text("+") },
                    onClick = { model.startNewNote(); showLibrary = false },
                )
            }
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // The sync error is shown in both views, above the other banners.
            if (state.syncError.isNotBlank()) {
                Text(
                    state.syncError,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 15.sp,
                )
            }
            // With `error` set, an unconfirmed create swaps the generic retry row for
            // `NotesScreenColumnContent`. The `else if` means at most one of the two error
            // surfaces shows, and neither shows while `error` is blank.
            if (state.error.isNotBlank() && model.hasUnconfirmedCreate()) {
                // 新建结果未确认：错误区带核对与重试按钮
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) { NotesScreenColumnContent(model, onBack, model.state) }
            } else if (state.error.isNotBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Text(
                            state.error,
                            modifier = Modifier.semantics {
                                // An assertive live region makes accessibility services announce
                                // the error at once, interrupting speech. The notice below uses
                                // Polite, which waits.
                                liveRegion = LiveRegionMode.Assertive
                            },
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // `selectedId` is copied to a local because a property read through
                            // the state delegate cannot be smart-cast. The copy lets the null
                            // check pass a non-null id to `loadSelectedDetail`.
                            TextButton(onClick = {
                                // 已选中记事时重试加载详情，否则刷新列表
                                val selectedId = state.selectedId
                                if (selectedId == null) model.refresh()
                                else model.loadSelectedDetail(selectedId)
                            }) { Text("重试") }
                            TextButton(onClick = { model.clearError() }) { Text("关闭") }
                            // Goes through `back()`, so the same leave checks apply as for system
                            // back.
                            TextButton(onClick = { back() }) { Text("返回") }
                        }
                    }
                }
            }
            if (state.notice.isNotBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Text(
                            state.notice,
                            modifier = Modifier.semantics {
                                liveRegion = LiveRegionMode.Polite
                            },
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }
                }
            }
            // 列表视图下仍有未保存、冲突或保存中的草稿时，提供返回编辑的入口
            if (showLibrary &&
                (state.dirty || state.conflict || state.saving)
            ) {
                // Only flips the view, without calling `onOpen`, so the editor shows whatever
                // selection and draft the state already holds. The 48 dp minimum height gives a
                // full-size touch target.
                TextButton(
                    onClick = {
                        // 仅切到编辑视图
                        showLibrary = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { Text("返回草稿编辑") }
            }
            if (showLibrary) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 输入中只更新本地文本；点击检索按钮才提交查询
                    var local by remember { mutableStateOf(state.keyword) }
                    // Typing changes only `local`. A query is sent only when the trailing button
                    // calls `model.search(local)`.
                    OutlinedTextField(
                        value = local,
                        onValueChange = { local = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("标题检索") },
                        trailingIcon = {
                            IconButton(onClick = { model.search(local) }) { Text("搜") }
                        },
                    )
                }
            }
            // 保存冲突条：提示云端已有新版，可放弃本地草稿
            if (state.conflict && state.serverNote != null) {
                // Shown only when `conflict` is true and `serverNote` is non-null, so a conflict
                // without a server copy shows no banner. The button only sets the flag, and the
                // discard itself waits for the dialog.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.tertiaryContainer,
                ) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Text(
                            "云端已有新版，本地保留草稿。请复制本地草稿内容后重新打开记事，再决定内容后另存。",
                            color = MaterialTheme.colorScheme.onTertiaryContainer,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { showDiscardConfirm = true }) { Text("放弃草稿") }
                        }
                    }
                }
                // Receives the state holder and the discard flag holder rather than snapshots.
                NotesServerVersionContent(model.state, showDiscardConfirmState)
            }
            // 列表视图：加载状态与条数
            if (showLibrary) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner sits beside the count text instead of replacing it.
                    if (state.loading) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                    // An empty, non-loading page shows "暂无记事" when the keyword is blank, otherwise
                    // "没有匹配的记事". In every other case the text shows `total`, not `items.size`; for
                    // example, a page of 20 rows with a total of 57 reads "共 57 条". An empty list
                    // that is still loading also shows the total.
                    Text(
                        if (state.items.isEmpty() && !state.loading) {
                            if (state.keyword.isBlank()) "暂无记事" else "没有匹配的记事"
                        } else "共 ${state.total} 条",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                    )
                }
            }
            // 列表视图：条目列表占满剩余空间
            if (showLibrary) {
                // `weight(1f)` gives the list all the height left after the banners, and
                // `libraryScroll` is the state the reset effect at the top scrolls.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth().weight(1f)
                        .padding(horizontal = 12.dp)
                        .testTag("notes-library"),
                    state = libraryScroll,
                    contentPadding = PaddingValues(bottom = 88.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying rows by `id` keeps each row's identity across refreshes. Ids must be
                    // unique within a page, since LazyColumn rejects duplicate keys. A click calls
                    // `onOpen` and then opens the editor.
                    items(state.items, key = { it.id }) { item ->
                        NoteListItem(
                            note = item,
                            selected = item.id == state.selectedId,
                            onClick = {
                                model.onOpen(item)
                                showLibrary = false
                            },
                        )
                    }
                }
            }
            // 编辑视图：编辑区占满剩余空间
            if (!showLibrary) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth().weight(1f)
                        .testTag("notes-editor"),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    // The editor gets the current state snapshot. A delete request from it only
                    // raises the flag; deletion waits for the dialog below.
                    NotesEditor(model, state, onShowDelete = { showDeleteConfirm = true })
                }
            }
        }
    }

    // The dialogs are declared after the Scaffold so they appear above both views. Confirming
    // hides the dialog first, then calls `deleteSelected`.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    model.deleteSelected()
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("取消") }
            },
            title = { Text("删除记事") },
            text = { Text("删除后，此事下全部过程记录一并移除，且不可恢复。建议先归档。") },
        )
    }

    // Opened from the conflict banner or through the holder given to `NotesServerVersionContent`.
    // Confirming hides it, then calls `discardDraft`.
    if (showDiscardConfirm) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirm = false },
            confirmButton = {
                TextButton(onClick = { showDiscardConfirm = false; model.discardDraft() }) { Text("放弃") }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardConfirm = false }) { Text("继续排查") }
            },
            title = { Text("放弃本地草稿") },
            text = { Text("放弃后本地编辑不再恢复；云端当前版本不变。") },
        )
    }
}

/**
 * The selected row uses `primaryContainer` as its background; the whole rounded surface is the
 * click target.
 */
@Composable
internal fun NoteListItem(note: Note, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        shape = shape,
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    note.title.ifBlank { "（未命名）" },
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 24.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                // `lineSequence` splits on line breaks, and the parts are joined with spaces. For
                // example, "a\nb" becomes "a b"; at most 180 characters are then shown, within two
                // lines.
                Text(
                    note.body.lineSequence().joinToString(" ").take(180),
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                // The date line is left out when `updatedAt` is blank, so `formatNoteDate` never
                // receives an empty string from here.
                if (note.updatedAt.isNotBlank()) {
                    Text(
                        formatNoteDate(note.updatedAt),
                        modifier = Modifier.padding(top = 6.dp),
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Pinned notes get a label at the right end of the row.
            if (note.pinned) Text(
                "置顶",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 15.sp,
            )
        }
    }
}

/**
 * Parses an ISO-8601 instant, converts it to the device's time zone and keeps month-day
 * hour:minute. Any parse failure falls back to plain text: for example,
 * `yyyy-MM-ddTHH:mm:ss+offset` becomes `yyyy-MM-dd HH:mm`, keeping the year and skipping the
 * time-zone conversion.
 */
internal fun formatNoteDate(value: String): String = try {
    Instant.parse(value)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
} catch (_: Throwable) {
    value.replace('T', ' ').take(16)
}
