/*
 * Builds the note editor: a status line with pin and delete actions, above title and body fields,
 * or a read-only preview of the draft. Each edit sends the view model a full title and body pair,
 * taking the unedited half from the current state. The editing view reads model.state, while the
 * choice of preview reads NotesEditor's state parameter. ShowDeleteFlag wraps the onShowDelete
 * callback as a MutableState<Boolean>, so the content's plain write of true turns into a call.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun NotesScreenContent(vm: NotesViewModel, stateDelegate: MutableState<NotesState>, showDeleteConfirmDelegate: MutableState<Boolean>) {
    // Through the delegate, each use of state reads stateDelegate.value again, so every branch
    // below sees the NotesState held at that moment.
    val state by stateDelegate

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = when {
                    state.saving -> "正在保存…"
                    state.dirty -> "有未保存的修改"
                    state.current != null && state.savedAt.isNotBlank() -> "已保存 · ${state.savedAt}"
                    state.current != null -> "本地草稿"
                    else -> "自动保存"
                },
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
            )
            // Pin and delete only make sense for an existing note, so both are hidden while
            // current is null.
            if (state.current != null) {
                // Flips draftPinned through the view model, and is disabled while state.conflict
                // is true.
                TextButton(
                    onClick = { vm.onPinChanged(!state.draftPinned) },
                    enabled = !state.conflict,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The filled icon means the note is pinned and the outlined one means it
                        // isn't; the label below flips on the same flag.
                        Icon(
                            if (state.draftPinned) Icons.Default.PushPin else Icons.Outlined.PushPin,
                            null,
                        )
                        Text(if (state.draftPinned) "取消置顶" else "置顶", fontSize = 16.sp)
                    }
                }
                // Delete only raises the flag; whoever owns showDeleteConfirmDelegate decides what
                // confirmation follows.
                TextButton(
                    onClick = { showDeleteConfirmDelegate.value = true },
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Icon(Icons.Outlined.Delete, null)
                        Text("删除", fontSize = 16.sp)
                    }
                }
            }
        }

        // A title edit is paired with the body taken from the current state, so the view model
        // receives both fields on each keystroke.
        OutlinedTextField(
            value = state.draftTitle,
            onValueChange = { vm.onDraftChanged(it, state.draftBody) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            textStyle = MaterialTheme.typography.titleMedium.copy(fontSize = 20.sp, lineHeight = 28.sp),
            placeholder = { Text("标题") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )

        // weight(1f) gives the body field whatever height the Column has left after the status row
        // and the title.
        OutlinedTextField(
            value = state.draftBody,
            onValueChange = { vm.onDraftChanged(state.draftTitle, it) },
            modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp, lineHeight = 26.sp),
            placeholder = { Text("随手记录、公司制度要点、待办……") },
            shape = RoundedCornerShape(12.dp),
        )
    }
}

/**
 * The editor of NotesScreen: the preview shows the draft as plain text, otherwise the edit fields.
 * A tap on delete reaches onShowDelete through the flag NotesScreenContent raises.
 */
@Composable
internal fun NotesEditor(model: NotesViewModel, state: NotesState, onShowDelete: () -> Unit) {
    // Preview swaps the fields for plain text, and a blank title shows a placeholder label
    // instead.
    if (state.preview) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(state.draftTitle.ifBlank { "(无标题)" }, fontSize = 20.sp)
            Text(state.draftBody, modifier = Modifier.padding(top = 8.dp), fontSize = 17.sp, lineHeight = 26.sp)
        }
    } else {
        NotesScreenContent(model, model.state, ShowDeleteFlag(onShowDelete))
    }
}

/**
 * A write-only flag: reading it yields false, setting it to true calls onShowDelete every time,
 * and setting it to false does nothing.
 */
private class ShowDeleteFlag(private val onShowDelete: () -> Unit) : MutableState<Boolean> {
    override var value: Boolean
        get() = false
        set(raised) { if (raised) onShowDelete() }
    override fun component1() = value
    /**
     * The setter lambda writes through value, so destructured use also triggers the callback.
     */
    override fun component2(): (Boolean) -> Unit = { value = it }
}
