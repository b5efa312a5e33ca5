/*
 * Builds the scrollable body of the queue sheet: a header with sync error and pending count, a
 * pause toggle, notices, one card per queued command, the failed-command panel and this session's
 * history. Edit and removal state sits in caller-owned MutableState holders passed down to every
 * queued card, so the caller and the cards read the same values. Queue actions go through the view
 * model, and the sheet only reads AppState and those holders.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.QueueSheetContent(
    state: AppState,
    queued: List<Command>,
    vm: AppViewModel,
    history: List<Command>,
    editing: MutableState<Command?>,
    editError: MutableState<String>,
    editText: MutableState<String>,
    editFiles: MutableState<List<CommandFile>>,
    editModel: MutableState<ModelChoice?>,
    removing: MutableState<Command?>,
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
        Text("待发命令队列", fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
        if (state.queueSyncError.isNotBlank()) Text(state.queueSyncError, color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
        Text("待发 ${queued.size} 条", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
        // The pause controls also appear when nothing is queued but queueTargetPaused is non-null,
        // so the pause state stays controllable.
        if (queued.isNotEmpty() || state.queueTargetPaused != null) {
            Text(
                if (state.queuePaused) "队列已暂停，不会自动发送；可恢复整队，或单条立即发送。" else "队列自动发送中；若会话正在执行，会在空闲后依次发送。",
                fontSize = 15.sp,
            )
            // Pausing/resuming is blocked while a queued command is being edited.
            TextButton({ vm.setQueuePaused(!state.queuePaused) }, enabled = !state.queueBusy && !state.readOnly() && editing.value == null) {
                // QueueStateLabel builds the button text from state, and with(...) { invoke() }
                // calls it in this Row scope.
                with(QueueStateLabel(state)) { invoke() }
            }
        }
        // Explains why the toggle above is disabled, shown only when an edit is open while the
        // queue is paused.
        if (editing.value != null && state.queuePaused) {
            Text("编辑期间不能恢复队列，避免未保存的命令被派发。", fontSize = 15.sp)
        }
        if (state.error.isNotBlank()) NoticeCard(state.error, true)
        if (state.notice.isNotBlank()) Text(state.notice, fontSize = 15.sp)
        Spacer8()
        // When the list is empty, the hint takes its place and the loop below draws nothing.
        if (queued.isEmpty()) EmptyHint("没有待发命令")
        queued.forEachIndexed { index, command ->
            Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                // Each card gets its index, the full queued list and the same shared edit and
                // removal holders.
                QueueSheetCommandContent(command, vm, index, state, queued, editError, editText, editFiles, editModel, editing, removing)
            }
        }
        // Failures are taken from all of state.commands, not from queued or history.
        FailedCommandsPanel(state.commands.filter { it.failed }, DismissFailureReference(vm), Modifier.padding(horizontal = 16.dp))
        // The whole history section, header included, is left out when there are no past commands.
        if (history.isNotEmpty()) {
            Spacer8()
            Text("本会话命令", fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
            Spacer8()
            history.forEach { command ->
                Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    HistoryCommandItem(command)
                }
            }
        }
    }
}

/** A command of this session that has left the queue: its status and prompt. */
@Composable
internal fun HistoryCommandItem(command: Command) {
    Column(Modifier.padding(10.dp)) {
        // Header line such as "#12 · " followed by the status label.
        Text("#${command.id} · ${command.statusLabel}", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        // Uses the summary when the prompt text is blank, and cuts long text at three lines.
        Text(command.promptText.ifBlank { command.summary }, fontSize = 15.sp, maxLines = 3)
        // The error line appears only when the command carries a non-blank message.
        if (command.errorMessage.isNotBlank()) Text(command.errorMessage, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
    }
}
