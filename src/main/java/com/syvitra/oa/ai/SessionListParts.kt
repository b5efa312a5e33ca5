/*
 * Builds the parts of the workbench session list: status colours, thread-wide running and unread
 * checks, a session row with its markers, the tools menu, the delete dialog and the actions sheet
 * rows. SessionStateRow gathers a row's flags from AppState, SessionGroups and SessionTree and
 * hands them to SessionRow, which only draws them. The running and unread checks look at the whole
 * thread through its root, so every member row of one thread shows the same answer. The group and
 * layout helpers save through SessionListViewModel or SessionLayoutStore and then reset the shared
 * mode string to empty, which ends the group editor.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Status colours of the session list: a distinct hue for running, paused and finished-unread. */
@Immutable
data class SessionListColors(val infoText: Color, val warningText: Color, val successText: Color)

/**
 * Running follows the theme's primary colour, while warning and success use fixed hues that stay
 * the same in light and dark themes.
 */
@Composable
fun sessionListColors(): SessionListColors = SessionListColors(
    infoText = MaterialTheme.colorScheme.primary,
    warningText = Color(0xFFB26A00),
    successText = Color(0xFF2E7D32),
)

/** A thread counts as running when its root has live work (see sessionRunningForList). */
fun isGroupRunning(state: AppState, tree: SessionTree, session: Session): Boolean =
    state.sessionRunningForList(session.id, tree)

/** Finished-unread for the whole thread: any member's completion is newer than its last view. */
fun sessionCompletionUnread(state: AppState, sessionId: String, tree: SessionTree): Boolean {
    /**
     * Stored latest and viewed watermarks count only when they were recorded for the instance now
     * shown; otherwise only marks computed from the current commands are used and nothing counts
     * as viewed.
     */
    val scoped = state.instance?.id == state.completionInstanceId
    /**
     * Stored latest marks are merged with those taken from the commands the list currently holds,
     * so a completion not yet stored still counts.
     */
    val latest = mergeCompletionWatermarks(
        if (scoped) state.completionLatest else emptyMap(),
        CompletionSnapshot.of(state.commandsForSessionList()),
    )
    val viewed = if (scoped) state.completionViewed else emptyMap()
    /**
     * The check covers the root and all its descendants, so a finished-unread child marks every
     * row of its thread.
     */
    val root = tree.root(sessionId)
    return (listOf(root) + tree.descendants(root)).any { completionUnread(it, latest, viewed) }
}

/** Saves a groups change and leaves the group editing mode; a refused change (its message set) stays in it. */
internal fun change(listVm: SessionListViewModel, mode: MutableState<String>, transform: (SessionGroups) -> SessionGroups) {
    // The enhancements error is read right after save returns; a non-blank message keeps the
    // editor open so the edit form can show it.
    listVm.save(transform)
    if (listVm.enhancements?.error.isNullOrBlank()) mode.value = ""
}

/** Persists the chosen layout for this account and instance, and shows it. */
internal fun changeLayout(
    layoutStore: SessionLayoutStore,
    identity: Settings.AuthSnapshot,
    state: AppState,
    layoutState: MutableState<SessionListLayout>,
    modeState: MutableState<String>,
    layout: SessionListLayout,
) {
    // Saved under the account snapshot and the instance id, which is null when no instance is
    // selected.
    layoutStore.save(identity, state.instance?.id, layout)
    layoutState.value = layout
    // Clearing the mode closes any group editor or move panel that was open when the layout
    // changed.
    modeState.value = ""
}

@Composable
internal fun ToolsIcon() = Icon(Icons.Default.MoreVert, contentDescription = "列表工具")

@Composable
internal fun ToolsMenuContent(
    showViewsState: MutableState<Boolean>,
    toolsOpenState: MutableState<Boolean>,
    targetState: MutableState<String>,
    nameState: MutableState<String>,
    modeState: MutableState<String>,
    showEmptyState: MutableState<Boolean>,
) {
    // Each entry closes the tools menu after applying its change.
    DropdownMenuItem(text = { ViewsText(showViewsState) }, onClick = {
        showViewsState.value = !showViewsState.value; toolsOpenState.value = false
    })
    // An empty target means a new group: the edit form's save then calls rename with a null id.
    DropdownMenuItem(text = { Text("新建分组") }, onClick = {
        targetState.value = ""; nameState.value = ""; modeState.value = "edit"; toolsOpenState.value = false
    })
    // Only flips the flag; the grouped list reads it to decide whether the empty ungrouped section
    // still gets a header.
    DropdownMenuItem(text = { Text(if (showEmptyState.value) "隐藏空分组" else "显示空分组") }, onClick = {
        showEmptyState.value = !showEmptyState.value; toolsOpenState.value = false
    })
}

@Composable
private fun ViewsText(showViewsState: MutableState<Boolean>) = Text(if (showViewsState.value) "收起视图" else "视图", fontSize = 15.sp)

@Composable
internal fun RowScope.ViewsButtonLabel(showViewsState: MutableState<Boolean>) = ViewsText(showViewsState)

@Composable
internal fun RowScope.EditButtonLabel() = Text("新建分组", fontSize = 15.sp)

@Composable
internal fun SessionGroupCreateButton(group: SessionGroup, onCreate: (SessionGroup) -> Unit) {
    // The group name is part of the content description, so each group's create button is told
    // apart by accessibility services.
    IconButton(onClick = { onCreate(group) }) { Icon(Icons.Default.Add, "在 ${group.name} 中新建会话") }
}

@Composable
internal fun SessionTodoBadge(count: Int) =
    Text("待办 $count", color = MaterialTheme.colorScheme.tertiary, fontSize = 14.sp, lineHeight = 24.sp)

/**
 * One session of the list: title, its markers and the family's last activity. A tap opens it, a
 * long press asks for more.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SessionRow(
    session: Session,
    depth: Int,
    running: Boolean,
    pinned: Boolean,
    completionUnread: Boolean,
    todo: Boolean,
    archived: Boolean,
    deletionPhase: SessionDeletionPhase?,
    pausedWork: Int,
    attention: Boolean,
    workSessionId: Long,
    selected: Boolean,
    statusLabel: String?,
    updatedTimeMs: Long,
    onClick: () -> Unit,
    onMore: () -> Unit,
) {
    // Read here because the running marker line needs the info colour.
    val colors = sessionListColors()
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        modifier = Modifier.fillMaxWidth().padding(start = (depth * 12).dp)
            .combinedClickable(onClick = onClick, onLongClick = onMore),
    ) {
        Column(Modifier.heightIn(min = 56.dp).padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank title falls back to the session id; bold marks finished-unread, and a
                // pinned session gets the pin prefix.
                Text(
                    (if (pinned) "📌 " else "") + session.title.ifBlank { session.id },
                    modifier = Modifier.weight(1f),
                    fontWeight = if (completionUnread) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A time of zero or less means no activity is known, so no time is drawn;
                // otherwise it is shown as month-day hour:minute.
                if (updatedTimeMs > 0) Text(
                    SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(updatedTimeMs)),
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Markers keep this order and nulls drop out. A non-null status label replaces the
            // plain running marker even when running is false. Example: running, no label, 2
            // paused items and ticket 7 gives "执行中 · 队列暂停 2 · 工单 #7".
            val marks = listOfNotNull(
                statusLabel ?: "执行中".takeIf { running },
                "待回复".takeIf { attention },
                "完成未读".takeIf { completionUnread },
                "待办".takeIf { todo },
                "队列暂停 $pausedWork".takeIf { pausedWork > 0 },
                "已归档".takeIf { archived },
                "工单 #$workSessionId".takeIf { workSessionId > 0 },
                when (deletionPhase) {
                    SessionDeletionPhase.TRASHING -> "正在移入回收站"
                    SessionDeletionPhase.VERIFYING -> "删除待核验"
                    else -> null
                },
            )
            if (marks.isNotEmpty()) Text(
                marks.joinToString(" · "),
                fontSize = 13.sp,
                color = if (running) colors.infoText else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A session row with the state the list holds for it: running, pin, unread, to-do, archive, deletion, paused work, attention. */
@Composable
internal fun SessionStateRow(
    appState: AppState, groups: SessionGroups, tree: SessionTree, session: Session, depth: Int, onClick: () -> Unit, onMore: () -> Unit,
) = SessionRow(
    session = session, depth = depth,
    running = isGroupRunning(appState, tree, session),
    pinned = groups.isPinned(session.id),
    completionUnread = sessionCompletionUnread(appState, session.id, tree),
    todo = groups.todos[session.id] == true,
    archived = SessionLifecycle.archived(session, groups.archivedAt(session.id), false),
    deletionPhase = appState.sessionDeletions[session.id]?.phase?.takeIf { it != SessionDeletionPhase.CONFIRMED },
    pausedWork = appState.pausedQueueCounts(tree)[tree.root(session.id)] ?: 0,
    attention = session.id in appState.attentionSessionIds,
    workSessionId = groups.workSessionId(session.id),
    selected = appState.session?.id == session.id,
    statusLabel = appState.sessionExecutionLabel(session.id, tree),
    updatedTimeMs = appState.sessionFamilyActivity(tree)[tree.root(session.id)] ?: session.updatedAt,
    onClick = onClick, onMore = onMore,
)

/** Confirms moving a session to the trash; the trash keeps it for 30 days. */
@Composable
fun SessionDeleteConfirmDialog(sessionTitle: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Dismissing by tapping outside calls onDismiss, the same as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除会话") },
        text = { Text("将「$sessionTitle」移入回收站？${trashViewHint()}") },
        confirmButton = {
            TextButton(onClick = onConfirm, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
                Text("移入回收站")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
private fun ActionRow(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Every action row is at least 56 dp tall and its label takes the full width.
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 16.sp)
    }
}

/** The rows of the session actions sheet; a null callback hides its row. */
@Composable
internal fun ColumnScope.SessionActionsContent(
    canManage: Boolean,
    onRename: () -> Unit,
    onOpenNewSession: (() -> Unit)?,
    showBottomSafeSpacer: Boolean,
    currentGroupName: String?,
    groups: List<SessionGroup>,
    onMove: ((String) -> Unit)?,
    sessionGroupId: String,
    memoryBackupEnabled: Boolean,
    onOpenMemoryBackup: (() -> Unit)?,
    onOpenMemoryBackupCron: (() -> Unit)?,
    lastMemoryBackupLabel: String,
    onBackupMemoryNow: (() -> Unit)?,
    qmdEnabled: Boolean,
    onExportMemory: (() -> Unit)?,
    onExportSoul: (() -> Unit)?,
    onShowSigConfig: (() -> Unit)?,
    sigConfigExists: Boolean,
    onShowRemarkConfig: (() -> Unit)?,
    onRequestDelete: () -> Unit,
) {
    // Rename stays visible but disabled without manage rights; the optional rows below are left
    // out entirely when their callback is null.
    ActionRow("重命名", canManage, onRename)
    onOpenNewSession?.let { ActionRow("新建会话", onClick = it) }
    // The move list needs both a callback and at least one group. It ends with the ungrouped
    // entry, whose id is the empty string, and the current group carries a check mark.
    if (onMove != null && groups.isNotEmpty()) {
        Text("归档到（当前：${currentGroupName ?: "未分组"}）", fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        (groups.map { it.id to it.name } + ("" to "未分组")).forEach { (id, name) ->
            ActionRow(if (id == sessionGroupId) "$name ✓" else name, canManage) { onMove(id) }
        }
    }
    // The three backup rows show only while memory backup is on, each also needing its own
    // callback.
    if (memoryBackupEnabled) {
        onOpenMemoryBackup?.let { ActionRow("记忆备份", onClick = it) }
        onOpenMemoryBackupCron?.let { ActionRow("定时备份", onClick = it) }
        // A non-blank last-backup label is appended in full-width brackets; for example a label
        // "2h" gives "立即备份（2h）".
        onBackupMemoryNow?.let { ActionRow("立即备份" + lastMemoryBackupLabel.takeIf { l -> l.isNotBlank() }?.let { l -> "（$l）" }.orEmpty(), onClick = it) }
    }
    // Memory export needs the qmdEnabled flag as well as its callback.
    if (qmdEnabled) onExportMemory?.let { ActionRow("导出记忆", onClick = it) }
    onExportSoul?.let { ActionRow("导出人设", onClick = it) }
    // The label asks to create the signature config when none exists yet and to open it otherwise.
    onShowSigConfig?.let { ActionRow(if (sigConfigExists) "签名配置" else "创建签名配置", onClick = it) }
    onShowRemarkConfig?.let { ActionRow("备注配置", onClick = it) }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    // Delete sits below the divider in the error colour and, like rename, is disabled rather than
    // hidden without manage rights.
    TextButton(
        onClick = onRequestDelete,
        enabled = canManage,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    ) { Text("删除会话") }
    // An empty row at least 24 dp tall keeps the delete button clear of the bottom edge when the
    // caller asks for it.
    if (showBottomSafeSpacer) Row(Modifier.heightIn(min = 24.dp), horizontalArrangement = Arrangement.Start) {}
}
