/*
 * Builds the body of a per-session action sheet inside a caller's Column: an expandable list for
 * moving the session to a group, a details button, optional actions, and a delete button followed
 * by a note. Each optional action appears only when its callback is non-null, and the archived
 * flag chooses between pin and archive on one side and restore on the other. The open or closed
 * state of the group list is kept in the caller's showGroups MutableState, so it lasts across
 * recomposition and the caller can reset it. The manageAllowed and running flags control the
 * management buttons, and delete also checks SessionLifecycle.trashed.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver means this can only be called inside a Column, so every button stacks
 * vertically in the order written below. Tapping "ungrouped" calls onAssignGroup with an empty
 * string, and a blank currentGroupId marks ungrouped as the current choice.
 */
@Composable
internal fun ColumnScope.SessionActionsSheetContent(
    session: Session,
    manageAllowed: Boolean,
    running: Boolean,
    manageBlockedReason: String,
    todo: Boolean,
    pinned: Boolean,
    currentGroupId: String,
    groupName: String?,
    groups: List<com.syvitra.oa.ai.SessionGroup>,
    showGroups: MutableState<Boolean>,
    onTodo: (() -> Unit)?,
    onPin: (() -> Unit)?,
    onRestore: (() -> Unit)?,
    onRestoreSession: (() -> Unit)?,
    onRename: () -> Unit,
    onMove: (() -> Unit)?,
    onAssignGroup: ((String) -> Unit)?,
    onKeep: (() -> Unit)?,
    onUnkeep: (() -> Unit)?,
    onArchive: (() -> Unit)?,
    onDelete: () -> Unit,
    archived: Boolean,
) {
    // Inline move-to-group section pinned to the top: tap row to expand the group list.
                    if (onMove != null) {
                        // The 56dp minimum height matches the other full-width action buttons, so
                        // the rows line up as one list.
                        val moveExpandToggleModifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                        // The enabled flag only stops the toggle from being pressed. Whether the
                        // list shows still depends on showGroups.value as it currently stands.
                        TextButton(
                            onClick = { showGroups.value = !showGroups.value },
                            modifier = moveExpandToggleModifier,
                            enabled = manageAllowed && !running,
                        ) {
                            GroupsToggleLabel(showGroups)
                        }
                        if (showGroups.value) {
                            val groupListColumnModifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 12.dp, end = 12.dp, bottom = 8.dp)
                            Column(modifier = groupListColumnModifier) {
                                // Show current group name
                                val currentLabel = if (!groupName.isNullOrBlank()) "当前：$groupName" else "当前：未分组"
                                Text(
                                    text = currentLabel,
                                    fontSize = 15.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // One tappable row is drawn for each group, in list order. An
                                // empty list leaves only the current label and the ungrouped row.
                                for (g in groups) {
                                    val groupRowModifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 48.dp)
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        modifier = groupRowModifier
                                            .clickable(role = Role.Button) { onAssignGroup?.invoke(g.id) }
                                            .padding(horizontal = 4.dp),
                                    ) {
                                        val groupNameText = g.name
                                        Text(
                                            text = groupNameText,
                                            fontSize = 15.sp,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                            modifier = Modifier.weight(1f),
                                        )
                                        // The "current" marker uses exact id equality, so every
                                        // group whose id equals currentGroupId gets it.
                                        if (g.id == currentGroupId) {
                                            Text(
                                                text = "当前",
                                                fontSize = 15.sp,
                                                color = MaterialTheme.colorScheme.primary,
                                            )
                                        }
                                    }
                                }
                                // Option for ungrouped
                                val ungroupedRowModifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                // This row passes "" to onAssignGroup, which the caller has to
                                // read as "remove from group".
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = ungroupedRowModifier
                                        .clickable(role = Role.Button) { onAssignGroup?.invoke("") }
                                        .padding(horizontal = 4.dp),
                                ) {
                                    Text(
                                        text = "未分组",
                                        fontSize = 15.sp,
                                        modifier = Modifier.weight(1f),
                                    )
                                    // This uses isBlank, not equality. A currentGroupId of "" or "
                                    // " marks this row as current, and a group in the list whose
                                    // id is "" would also be marked by the check above.
                                    if (currentGroupId.isBlank()) {
                                        Text(
                                            text = "当前",
                                            fontSize = 15.sp,
                                            color = MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // 会话详情 (only for top-level sessions)
                    if (session.parentId.isBlank()) {
                        // This button appears only when parentId is blank, so child sessions have
                        // no details entry. It checks manageAllowed but not running, so it stays
                        // usable while a task runs.
                        TextButton(
                            onClick = onRename,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp),
                            enabled = manageAllowed,
                        ) { Text("会话详情") }
                    }
                    // Optional actions, shown when their callbacks are given
                    // Todo
                    if (onTodo != null) {
                        val todoButtonModifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                        TextButton(
                            onClick = onTodo,
                            modifier = todoButtonModifier,
                        ) { TodoLabel(todo) }
                    }
                    // Pin
                    if (onPin != null && !archived) {
                        // Pinning is hidden for archived sessions. Archive and restore use the
                        // archived flag the opposite way, so at most one of archive and restore is
                        // shown for a given state.
                        val pinButtonModifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                        TextButton(
                            onClick = onPin,
                            modifier = pinButtonModifier,
                        ) { PinLabel(pinned) }
                    }
                    // Archive
                    if (onArchive != null && !archived) {
                        // Archive is offered only while the session is not archived. Like the
                        // other optional actions, it is not gated by manageAllowed or running.
                        val archiveButtonModifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                        TextButton(
                            onClick = onArchive,
                            modifier = archiveButtonModifier,
                        ) { Text("归档会话") }
                    }
                    // Restore archived session
                    if (onRestore != null && archived) {
                        // This appears only for archived sessions. Its label matches the
                        // onRestoreSession button further down, so if both callbacks are given,
                        // two identical labels show.
                        val restoreButtonModifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                        TextButton(
                            onClick = onRestore,
                            modifier = restoreButtonModifier,
                        ) { Text("恢复会话") }
                    }
                    // Keep
                    if (onKeep != null) {
                        // Keep and unkeep are checked separately. Whichever callbacks the caller
                        // supplies decide which of them appear, and both can show at once.
                        val keepButtonModifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                        TextButton(
                            onClick = onKeep,
                            modifier = keepButtonModifier,
                        ) { Text("保存到云端") }
                    }
                    // Cancel keep
                    if (onUnkeep != null) {
                        val unkeepButtonModifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                        TextButton(
                            onClick = onUnkeep,
                            modifier = unkeepButtonModifier,
                        ) { Text("取消云端保存") }
                    }
                    // Restore session
                    if (onRestoreSession != null) {
                        // Unlike the archive restore above, this restore ignores the archived flag
                        // and depends only on its callback being present.
                        val restoreSessionButtonModifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                        TextButton(
                            onClick = onRestoreSession,
                            modifier = restoreSessionButtonModifier,
                        ) { Text("恢复会话") }
                    }
                    // The divider sets the destructive delete action apart from the
                    // non-destructive ones above it.
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    // For example, manageAllowed=true, running=false and a session that is not
                    // trashed gives true. If any one of these conditions fails, delete is
                    // disabled, though the button stays visible.
                    val deleteCanManage = manageAllowed && !running && !SessionLifecycle.trashed(session)
                    val deleteModifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                    // The error content color marks this as destructive. onDelete is required, so
                    // delete is always shown, enabled or not.
                    TextButton(
                        onClick = onDelete,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                        enabled = deleteCanManage,
                        modifier = deleteModifier,
                    ) { Text("删除会话") }
                    // The blocked reason wins over the running note only when management is
                    // blocked and a reason string is present. With manageAllowed=false, an empty
                    // reason and running=true, the running note shows instead. When delete is
                    // disabled only because the session is trashed, no note appears.
                    if (!manageAllowed && manageBlockedReason.isNotBlank()) {
                        Text(
                            text = manageBlockedReason,
                            fontSize = 15.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    } else if (running) {
                        // This note tells the user to stop the running task and confirm it has
                        // ended before moving the session to the recycle bin. It appears whenever
                        // running is true and no blocked reason was shown.
                        Text(
                            text = "任务仍在运行，请先停止并确认结束后再移入回收站",
                            fontSize = 15.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
}
