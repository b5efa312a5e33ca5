/*
 * Renders the body of the selected domain task's card in Compose: a state header, inspect and
 * close buttons, a confirmation-gated execute button, pause and cancel for queued items, account
 * picking, recovery re-reads, a text export and a dump of every field. DomainTaskCardContent
 * builds a DomainTaskColumnContent and invokes it. All actions go through DomainViewModel (submit,
 * inspect, clearSelected, selectInspectOption). The shared MutableStates carry the typed
 * confirmation, the selected account id, and the project state whose selectedPath, writing flag
 * and subject drive the view. Which controls appear depends on the task's state string and on
 * whether selectedPath contains "/queues/" or "/accounts/".
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

// Card body for the selected domain task: actions, confirmation, queue control and account picking.
private class DomainTaskColumnContent(
    private val task: JSONObject,
    private val confirmation: MutableState<String>,
    private val state: MutableState<NativeProjectState>,
    private val viewModel: DomainViewModel,
    private val accountId: MutableState<String>,
) {
  /**
   * Reads the state values during composition, so the card recomposes when the confirmation text,
   * selectedPath or writing flag changes.
   */
  @Composable
  operator fun invoke(cardScope: ColumnScope) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "原任务 · ${nativeTaskState(task.optString("state"))}",
                    fontWeight = FontWeight.Medium,
                )
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(
                        onClick = { viewModel.inspect(state.value.selectedPath) },
                        content = { DomainTaskButtonLabel("查看原任务") },
                    )
                    TextButton(
                        onClick = viewModel::clearSelected,
                        content = { DomainTaskButtonLabel("关闭任务面板") },
                    )
                }
                // Execution is offered only in these three states, and only when the task carries
                // a non-blank confirmation phrase; otherwise the whole block is skipped.
                if (task.optString("state") in listOf("preview_ready", "review_ready", "paused")) {
                    val requiredConfirmation = task.optString("confirmation")
                    if (requiredConfirmation.isNotBlank()) {
                        Text("必须输入：$requiredConfirmation", color = MaterialTheme.colorScheme.error)
                        OutlinedTextField(
                            confirmation.value,
                            { confirmation.value = it },
                            label = { DomainTaskButtonLabel("确认语句") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The target path depends on selectedPath: ".../queues/7" becomes
                        // ".../queues/7/start", while any other path gets "/execute". The button
                        // is enabled only when the typed text equals the phrase exactly (case and
                        // spaces count) and no write is in flight. The request is keyed
                        // "execute:<id>", and selectedPath is passed as readback. getString throws
                        // if the task has no "id".
                        Button(
                            onClick = {
                                val queue = state.value.selectedPath.contains("/queues/")
                                val path = state.value.selectedPath + if (queue) "/start" else "/execute"
                                viewModel.submit(
                                    path,
                                    JSONObject().put("confirmation", confirmation.value),
                                    "execute:${task.getString("id")}",
                                    task.getString("id"),
                                    readback = state.value.selectedPath,
                                )
                            },
                            enabled = confirmation.value == requiredConfirmation && !state.value.writing,
                            content = { DomainTaskButtonLabel("确认执行") },
                        )
                    }
                }
                // Pause and cancel are shown only for queue paths whose task is still queued or
                // running. Both post {"action": …} to "<selectedPath>/control" under the key
                // "control:<id>", and both are disabled while a write runs.
                if (state.value.selectedPath.contains("/queues/") &&
                    task.optString("state") in listOf("queued", "running")
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        listOf("pause" to "暂停", "cancel" to "取消后续步骤").forEach { (action, label) ->
                            TextButton(
                                onClick = {
                                    viewModel.submit(
                                        "${state.value.selectedPath}/control",
                                        JSONObject().put("action", action),
                                        "control:${task.getString("id")}",
                                        readback = state.value.selectedPath,
                                    )
                                },
                                enabled = !state.value.writing,
                                content = { DomainTaskButtonLabel(label) },
                            )
                        }
                    }
                }
                // Picking an account stores its id in the shared accountId and then closes the
                // task panel, so the selection takes effect outside this card.
                if (state.value.selectedPath.contains("/accounts/")) {
                    jsonObjects(task.optJSONArray("accounts")).forEach { account ->
                        TextButton(
                            onClick = {
                                accountId.value = account.getString("id")
                                viewModel.clearSelected()
                            },
                            content = { DomainTaskAccountLabel(account) },
                        )
                    }
                }
                // Recovery buttons get the current text and a setter, so they can clear the
                // confirmation before a re-read changes the required phrase.
                DomainRecoveryControls(viewModel, task, confirmation.value) { confirmation.value = it }
                // Exports the task as JSON indented by two spaces. The file name uses optString,
                // so a task without an id yields "域名任务-.txt".
                DomainTextTransfer(task.toString(2), null, state.value.subject, "域名任务-${task.optString("id")}.txt")
                // Field dump goes last, after every action control.
                NativeTaskFields(task)
            }
        }
}

/**
 * The selected task's card body, the one public way into DomainTaskColumnContent.
 */
@Composable
internal fun ColumnScope.DomainTaskCardContent(
    task: JSONObject,
    confirmation: MutableState<String>,
    state: MutableState<NativeProjectState>,
    model: DomainViewModel,
    account: MutableState<String>,
) = DomainTaskColumnContent(task, confirmation, state, model, account)(this)

@Composable
internal fun DomainTaskButtonLabel(label: String) = Text(label)

// An account without a label shows its id.
@Composable
internal fun DomainTaskAccountLabel(account: JSONObject) =
    Text(account.optString("label").ifBlank { account.optString("id") })

/**
 * "高级核查": each unconfirmed local write of this task (the pending records carry the read-back
 * method and path) is read back again through selectInspectOption, which finishes the record when
 * the receipt matches. A task that asks for recovery without such a record re-reads the task
 * itself. A re-read may change the required phrase, so typed confirmation text is cleared first.
 */
@Composable
internal fun DomainRecoveryControls(viewModel: DomainViewModel, task: JSONObject, confirmation: String, onConfirmationChange: (String) -> Unit) {
    // pending is keyed arbitrarily; only its values matter, and entries that are not JSON objects
    // are dropped by mapNotNull.
    val pending = viewModel.state.value.pending
    // optString yields an empty string for a missing id, which then matches only records whose own
    // id is also absent or empty.
    val id = task.optString("id")
    val records = pending.keys().asSequence().mapNotNull { pending.optJSONObject(it) }
        .filter { it.optString("id") == id && it.optString("path").isNotBlank() }.toList()
    // Fallback example: no matching records and state "recovery_required" give one option built
    // from the current selectedMethod and selectedPath. Any other state gives no buttons.
    val options = records.ifEmpty {
        if (task.optString("state") == "recovery_required") listOf(JSONObject().put("method", viewModel.state.value.selectedMethod).put("path", viewModel.state.value.selectedPath)) else emptyList()
    }
    // One button per option, labelled with its method and path, so several pending writes of the
    // same task each get their own re-read.
    options.forEach { option ->
        TextButton(
            onClick = {
                if (confirmation.isNotEmpty()) onConfirmationChange("")
                viewModel.selectInspectOption(option)
            },
            content = { DomainTaskButtonLabel("高级核查 · ${option.optString("method")} ${option.optString("path")}") },
        )
    }
}

// One line per field, under its display label; states read as their labels.
@Composable
internal fun NativeTaskFields(task: JSONObject) {
    // Follows the JSONObject's own key order, with no sorting.
    task.keys().forEach { key ->
        val value = task.opt(key)
        // Only the "state" and "status" keys are passed through nativeTaskState. Other values,
        // nested objects included, print by their string form, and the labels come from
        // nativeTaskField.
        Text("${nativeTaskField(key)}：${if (key in setOf("state", "status")) nativeTaskState(value.toString()) else value}", fontSize = 14.sp)
    }
}
