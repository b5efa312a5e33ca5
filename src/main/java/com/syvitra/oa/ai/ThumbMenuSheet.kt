/*
 * Builds the app's modal bottom sheets, with ThumbMenuSheet as the shared frame that each other
 * sheet fills through its content slot. directoryChoices prepares the directory list. The
 * directory and instance sheets keep a local search query, filter their list again on each
 * recomposition and scroll back to the top whenever the query changes. The session actions sheet
 * holds a flag that opens a delete confirmation before onDelete runs. The rename sheet keeps no
 * state; the caller owns the text and decides what saving does.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 底部操作 sheet 的内边距常量。
private val SheetHorizontalPadding = 16.dp
private val SheetVerticalPadding = 12.dp
private val SheetSubtitleBottomPadding = 8.dp

/**
 * 底部操作 sheet 的通用骨架：标题栏（标题 + 关闭）+ 可选副标题 + 主体 [content]。
 * [maxHeightFraction] 限制 sheet 最大高度占屏幕比例。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThumbMenuSheet(
    title: String,
    subtitle: String? = null,
    onDismiss: () -> Unit,
    maxHeightFraction: Float = 0.72f,
    content: @Composable ColumnScope.() -> Unit
) {
    // skipPartiallyExpanded = true opens the sheet fully expanded, with no half-height resting
    // state, so the height cap below is the only limit.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // The cap scales with the current screen height, e.g. 800dp × 0.72 gives a 576dp maximum;
        // the directory sheet's 0.92 gives 736dp.
        val screenHeight = LocalConfiguration.current.screenHeightDp.dp
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = screenHeight * maxHeightFraction)
                .padding(horizontal = SheetHorizontalPadding)
                .padding(bottom = SheetVerticalPadding)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium
                )
                // The close button and a swipe or outside tap both call the same onDismiss, so the
                // caller handles one close path.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "关闭")
                }
            }
            // A null, empty or whitespace-only subtitle removes the line completely, so no blank
            // padded row is left behind.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(bottom = SheetSubtitleBottomPadding),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // content runs inside this Column's scope, which lets callers use weight to share the
            // height that remains under the cap.
            content()
        }
    }
}

// ---- 目录切换 ----

// 目录切换候选：当前目录置顶（不在员工列表中时用路径末段作名），其后为员工目录，按路径去重。
internal fun directoryChoices(workspace: String, employees: List<EmployeeWorkspace>): List<EmployeeWorkspace> {
    // A blank workspace gives no current entry. Otherwise the name comes from a matching employee,
    // or else from the last path segment after trailing slashes are trimmed: "/data/alice/" gives
    // "alice", while "/" trims to empty and falls back to the label.
    val current = workspace.takeIf { it.isNotBlank() }?.let { path ->
        EmployeeWorkspace(
            name = employees.find { it.path == path }?.name
                ?: path.trimEnd('/').substringAfterLast('/').ifBlank { "我的目录" },
            path = path
        )
    }
    // distinctBy keeps the first entry for each path, so the current entry stays at the top and
    // wins over an employee with the same path; entries with blank paths are dropped before that.
    return (listOfNotNull(current) + employees).filter { it.path.isNotBlank() }.distinctBy { it.path }
}

// 切换用户目录，按「我的目录 / 其他用户」分组；不切换登录账号。
@Composable
fun DirectorySelectionSheet(
    options: List<EmployeeWorkspace>,
    ownPath: String,
    selectedPath: String,
    onSelect: (EmployeeWorkspace) -> Unit,
    onDismiss: () -> Unit
) {
    // The query lives only as long as this sheet is composed, so reopening the sheet starts with
    // an empty search.
    var query by remember { mutableStateOf("") }
    val resultListState = rememberLazyListState()
    // This runs again on each change of query, so the filtered results are shown from the first
    // row.
    LaunchedEffect(query) { resultListState.scrollToItem(0) }
    // The query is trimmed, and an empty query matches every option because contains("") is true.
    // The own directory also matches when the query is part of its fixed label, even if its name
    // differs.
    val filtered = options.filter { dir ->
        dir.name.contains(query.trim(), ignoreCase = true) ||
            (dir.path == ownPath && "我的目录".contains(query.trim(), ignoreCase = true))
    }
    ThumbMenuSheet(
        title = "切换用户目录",
        subtitle = "仅显示你有权查看的目录，不切换登录账号",
        onDismiss = onDismiss,
        maxHeightFraction = 0.92f
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            singleLine = true,
            label = { Text("搜索用户目录") }
        )
        if (filtered.isEmpty()) {
            Text(
                "没有匹配的用户目录",
                modifier = Modifier.padding(vertical = 16.dp),
                fontSize = 15.sp
            )
        }
        // weight(1f, fill = false) lets a short list wrap its rows while a long one scrolls within
        // the space left under the sheet cap; imePadding keeps rows above the keyboard.
        LazyColumn(
            state = resultListState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .imePadding()
        ) {
            // Only the entry whose path equals ownPath goes under the first heading; every other
            // match goes to the second, keeping the filtered order.
            listOf(
                "我的目录" to filtered.filter { it.path == ownPath },
                "其他用户" to filtered.filter { it.path != ownPath }
            ).forEach { (sectionTitle, sectionItems) ->
                if (sectionItems.isNotEmpty()) {
                    // A heading is added only when its section has rows, so an empty section
                    // leaves no orphan title.
                    item(key = "section-$sectionTitle") {
                        Text(
                            text = sectionTitle,
                            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Rows are keyed by path, and LazyColumn rejects duplicate keys, so options needs
                // unique paths; directoryChoices already removes duplicates.
                items(sectionItems, key = { it.path }) { dir ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable { onSelect(dir) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = dir.name,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The check follows selectedPath, which can differ from ownPath when
                        // another user's directory is being viewed.
                        if (dir.path == selectedPath) {
                            Icon(Icons.Default.Check, contentDescription = null)
                        }
                    }
                }
            }
        }
    }
}

// ---- 实例切换 ----

@Composable
fun InstanceSelectionSheet(
    instances: List<Instance>,
    currentId: Int?,
    onSelect: (Instance) -> Unit,
    onDismiss: () -> Unit
) {
    var query by remember { mutableStateOf("") }
    val resultListState = rememberLazyListState()
    LaunchedEffect(query) { resultListState.scrollToItem(0) }
    // An instance matches when the trimmed query is part of either its name or its slug, ignoring
    // case; an empty query keeps them all.
    val filtered = instances.filter { instance ->
        instance.name.contains(query.trim(), ignoreCase = true) ||
            instance.slug.contains(query.trim(), ignoreCase = true)
    }
    ThumbMenuSheet(
        title = "切换实例",
        onDismiss = onDismiss
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            singleLine = true,
            placeholder = { Text("搜索实例") },
            shape = RoundedCornerShape(12.dp)
        )
        if (filtered.isEmpty()) {
            Text(
                "没有匹配的实例",
                modifier = Modifier.padding(vertical = 16.dp),
                fontSize = 15.sp
            )
        }
        LazyColumn(
            state = resultListState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
        ) {
            // Rows are keyed by id, so instances must have unique ids for the list to accept them.
            items(filtered, key = { it.id }) { instance ->
                InstanceItem(instance = instance, currentId = currentId, onSelect = onSelect)
            }
        }
    }
}

// ---- 会话操作 ----

@Composable
fun SessionActionsSheet(
    session: Session,
    canManage: Boolean,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    onOpenNewSession: (() -> Unit)? = null,
    showBottomSafeSpacer: Boolean = false,
    qmdEnabled: Boolean = false,
    memoryBackupEnabled: Boolean = false,
    onOpenMemoryBackup: (() -> Unit)? = null,
    onOpenMemoryBackupCron: (() -> Unit)? = null,
    onBackupMemoryNow: (() -> Unit)? = null,
    onExportSoul: (() -> Unit)? = null,
    onExportMemory: (() -> Unit)? = null,
    onShowSigConfig: (() -> Unit)? = null,
    onShowRemarkConfig: (() -> Unit)? = null,
    sigConfigLoading: Boolean = false,
    sigConfigExists: Boolean = true,
    lastMemoryBackupLabel: String = "",
    // groups 非空（且会话在本实例）才显示「归档到」；空则隐藏该项。
    groups: List<SessionGroup> = emptyList(),
    sessionGroupId: String = "",
    onMove: ((String) -> Unit)? = null
) {
    // Starts false, so the dialog appears only after the delete action in the content sets it to
    // true.
    var confirmOpen by remember { mutableStateOf(false) }
    // Null when no group has sessionGroupId, for example when the id is empty.
    val currentGroupName = groups.find { it.id == sessionGroupId }?.name
    ThumbMenuSheet(
        title = "会话操作",
        subtitle = session.title,
        onDismiss = onDismiss
    ) {
        // The arguments are passed by position, so their order must match the parameter order of
        // SessionActionsContent; several are callbacks of the same type, and swapping two of them
        // would still compile.
        SessionActionsContent(
            canManage, onRename, onOpenNewSession, showBottomSafeSpacer, currentGroupName,
            groups, onMove, sessionGroupId, memoryBackupEnabled, onOpenMemoryBackup,
            onOpenMemoryBackupCron, lastMemoryBackupLabel, onBackupMemoryNow,
            qmdEnabled, onExportMemory, onExportSoul, onShowSigConfig,
            sigConfigExists, onShowRemarkConfig, { confirmOpen = true }
        )

        // The dialog is composed inside the sheet. Confirming closes the dialog and then calls
        // onDelete, while dismissing only closes it; the sheet stays open until the caller removes
        // it.
        if (confirmOpen) {
            SessionDeleteConfirmDialog(
                sessionTitle = session.title,
                onConfirm = {
                    confirmOpen = false
                    onDelete()
                },
                onDismiss = { confirmOpen = false }
            )
        }
    }
}

/**
 * Keeps no text of its own: each keystroke goes to onValueChange, and the field shows only what
 * the caller passes back as value. onSave receives the text as it is, with no check here for blank
 * input.
 */
@Composable
fun SessionRenameSheet(
    value: String,
    onValueChange: (String) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit
) {
    ThumbMenuSheet(
        title = "重命名会话",
        onDismiss = onDismiss
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("会话名称") },
            shape = RoundedCornerShape(12.dp)
        )
        // Places the actions at the trailing edge, with cancel before save.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Cancel uses the same onDismiss as the close button, so any edit is left for the
            // caller to keep or drop.
            TextButton(
                onClick = onDismiss
            ) {
                Text("取消")
            }
            // The minimums keep the main action at least 112dp wide and 48dp tall, even with the
            // short label.
            Button(
                onClick = onSave,
                modifier = Modifier
                    .widthIn(min = 112.dp)
                    .heightIn(min = 48.dp)
            ) {
                Text("保存")
            }
        }
    }
}
