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

import org.json.JSONObject

// Card body for the selected domain task: actions, confirmation, queue control and account picking.
private class DomainTaskColumnContent(
    private val task: JSONObject,
    private val confirmation: MutableState<String>,
    private val state: MutableState<NativeProjectState>,
    private val viewModel: DomainViewModel,
    private val accountId: MutableState<String>,
) {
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
                // The confirmation block appears only in these three states, and only when the
                // task names a non-blank phrase. Otherwise no execute button is shown at all.
                if (task.optString("state") in listOf("preview_ready", "review_ready", "paused")) {
                    // org.json's optString returns an empty string when the key is absent, so a
                    // missing phrase falls into the blank check below.
                    val requiredConfirmation = task.optString("confirmation")
                    if (requiredConfirmation.isNotBlank()) {
                        Text("必须输入：$requiredConfirmation", color = MaterialTheme.colorScheme.error)
                        OutlinedTextField(
                            confirmation.value,
                            { confirmation.value = it },
                            label = { DomainTaskButtonLabel("确认语句") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Queue paths are started with "/start" and all other paths are run with
                        // "/execute". For example, a selected path of "/p/queues/7" is posted to
                        // "/p/queues/7/start". The button is enabled only when the typed text
                        // exactly matches the required phrase and no write is in flight.
                        Button(
                            onClick = {
                                val queue = state.value.selectedPath.contains("/queues/")
                                val path = state.value.selectedPath + if (queue) "/start" else "/execute"
                                viewModel.submit(
                                    path,
                                    JSONObject().put("confirmation", confirmation.value),
                                    "execute:${task.getString("id")}",
                                    task.getString("id"),
                                    path = state.value.selectedPath,
                                )
                            },
                            enabled = confirmation.value == requiredConfirmation && !state.value.writing,
                            content = { DomainTaskButtonLabel("确认执行") },
                        )
                    }
                }
                // Pause and cancel apply only to queue paths that are still queued or running.
                if (state.value.selectedPath.contains("/queues/") &&
                    task.optString("state") in listOf("queued", "running")
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        // The first value of each pair is the action sent to the server, and the
                        // second is the button label.
                        listOf("pause" to "暂停", "cancel" to "取消后续步骤").forEach { (action, label) ->
                            TextButton(
                                onClick = {
                                    viewModel.submit(
                                        "${state.value.selectedPath}/control",
                                        JSONObject().put("action", action),
                                        "control:${task.getString("id")}",
                                        path = state.value.selectedPath,
                                    )
                                },
                                enabled = !state.value.writing,
                                content = { DomainTaskButtonLabel(label) },
                            )
                        }
                    }
                }
                // Picking an account stores its id first and then closes the task panel.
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
                // Recovery controls read and write the same confirmation text as the execute field
                // above.
                DomainRecoveryControls(viewModel, task, confirmation.value) { confirmation.value = it }
                // The export holds the whole task JSON, indented by two spaces.
                DomainTextTransfer(task.toString(2), null, state.value.subject, "域名任务-${task.optString("id")}.txt")
                NativeTaskFields(task)
            }
        }
}
