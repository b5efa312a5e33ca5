/*
 * Draws one queued command as a card: a header with its queue position and a paused marker, the
 * prompt text, any attachment names, and a wrapping row of action buttons. Reordering, running and
 * edit loading call the view model directly. Editing and removal are only signalled by writing to
 * MutableState holders that the caller owns and reads. Every button is disabled while
 * state.queueBusy is true, so a queue operation already in progress blocks further actions.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One entry of the queue sheet: position, prompt, attachments and the actions for a queued command.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun QueueSheetCommandContent(
    command: Command,
    vm: AppViewModel,
    index: Int,
    state: AppState,
    queued: List<Command>,
    editError: MutableState<String>,
    editText: MutableState<String>,
    editFiles: MutableState<List<CommandFile>>,
    editModel: MutableState<ModelChoice?>,
    editing: MutableState<Command?>,
    removing: MutableState<Command?>,
) {
    Column(
        Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "第 ${command.position} 位",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp
            )
            // This text fills the remaining width through weight(1f) and is an empty string when
            // the queue is not paused, so the header layout does not change between the two cases.
            Text(
                if (command.paused) " · 队列已暂停" else "",
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp
            )
        }
        // Falls back from the prompt to the summary, then to a fixed label; a command with a blank
        // prompt and a blank summary shows the label.
        Text(
            command.promptText.ifBlank { command.summary }.ifBlank { "附件命令" },
            Modifier.padding(top = 4.dp),
            fontSize = 15.sp,
            maxLines = 3
        )
        if (command.files.isNotEmpty()) {
            Text(
                "附件：" + command.files.joinToString("、") { it.name },
                Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Index 0 cannot move up; with three queued commands, only index 0 and index 1 enable
            // moving up.
            TextButton(
                { vm.moveQueuedCommand(command, true) },
                enabled = index > 0 && !state.queueBusy
            ) { Text("上移") }
            // The last index, queued.size - 1, cannot move down; a single-item queue enables
            // neither move button.
            TextButton(
                { vm.moveQueuedCommand(command, false) },
                enabled = index < queued.size - 1 && !state.queueBusy
            ) { Text("下移") }
            TextButton(
                { vm.runCommandNow(command) },
                enabled = !state.queueBusy
            ) { Text("立即运行") }
            // The old error is cleared and models are requested before loading. editing is set
            // last, inside the callback, after text, files and model are filled, so anything
            // watching editing sees populated fields.
            TextButton({
                editError.value = ""
                vm.loadModels()
                vm.loadEditableCommand(command) { text, files, model ->
                    editText.value = text
                    editFiles.value = files
                    editModel.value = model
                    editing.value = command
                }
            }, enabled = !state.queueBusy) { Text("编辑") }
            // Only records the command in removing; nothing is removed here.
            TextButton(
                { removing.value = command },
                enabled = !state.queueBusy
            ) { Text("删除") }
        }
    }
}
