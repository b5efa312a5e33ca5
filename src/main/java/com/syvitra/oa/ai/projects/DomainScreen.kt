/*
 * Draws the Domain screen as a single LazyColumn. Every form input lives in a remembered
 * MutableState at this level and is handed down to DomainScreenItemContent and DomainTaskItem,
 * which can read and change it. Because those states live here, input survives tab switches.
 * Project data is read from model.state on each recomposition. The rows shown depend on the
 * connection flags and on a tab key held as a plain string. The template edit button fills the
 * combo inputs and then switches the tab.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The Domain project's screen: tabs, load status, pending writes, the selected task's card, then
 * the form (single, combo, availability) or the lists (history, templates, availability tasks) of
 * the chosen tab. The data sections come from DomainViewModel.state, each under its section key.
 */
@Composable
fun DomainScreen(model: DomainViewModel, onLogin: () -> Unit) {
    // project is the state holder passed to child pieces; state is the value it holds for this
    // recomposition.
    val project = model.state
    val state = project.value
    // Tab keys are compared as strings below. Any key other than "history" or "templates" falls
    // into the form branch.
    val tab = remember { mutableStateOf("single") }
    val credentialId = remember { mutableStateOf("") }
    val domains = remember { mutableStateOf("") }
    val action = remember { mutableStateOf("") }
    val target = remember { mutableStateOf("") }
    val account = remember { mutableStateOf("") }
    // New forms start with ssl "strict", proxied and https on, and retire off.
    val ssl = remember { mutableStateOf("strict") }
    val comboName = remember { mutableStateOf("") }
    val steps = remember { mutableStateOf(emptyList<org.json.JSONObject>()) }
    val proxied = remember { mutableStateOf(true) }
    val https = remember { mutableStateOf(true) }
    val retire = remember { mutableStateOf(false) }
    val templateId = remember { mutableStateOf("") }
    // templateId stays empty and templateRevision stays 0 until a template's edit button fills
    // them.
    val templateRevision = remember { mutableStateOf(0) }
    val confirmation = remember { mutableStateOf("") }
    // The metadata read merges its fields into the top level of the data.
    val metadata = state.data
    // The action list is shared by the form and by the task summaries on the history tab.
    val actions = jsonObjects(metadata.optJSONArray("actions"))
    // The availability tab reads credentials from the nested "availability" object; every other
    // tab reads them from the top level.
    val credentials = jsonObjects((if (tab.value == "availability") state.data.optJSONObject("availability") else metadata)?.optJSONArray("credentials"))
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { DomainSectionTabs(tab.value, listOf("single" to "单项操作", "combo" to "组合任务", "history" to "任务记录", "templates" to "组合模板", "availability" to "查注册情况")) { tab.value = it } }
        // While not connected, this shows the connecting message, or else the error or a default
        // line. needsLogin offers re-login through onLogin; any other case offers a retry through
        // model.refresh.
        if (!state.connected) item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (state.connecting) "正在沿用 App 登录…" else state.error.ifBlank { "正在自动连接域名操作" })
                if (state.needsLogin) Button(onLogin) { Text("重新登录") } else TextButton(model::refresh) { Text("重试") }
            }
        }
        // When connected, the error gets its own row, so the disconnected block above never shows
        // it twice.
        if (state.connected && state.error.isNotBlank()) item { Text(state.error, color = MaterialTheme.colorScheme.error) }
        if (state.notice.isNotBlank()) item { Text(state.notice) }
        // The load status, pending writes and selected task appear on every tab, above the tab's
        // own content.
        item { DomainLoadStatus(model, tab.value) }
        item { with(PendingItemsContent(project, model)) { Content() } }
        state.selected?.let { task -> item { DomainTaskItem(task, confirmation, project, model, account) } }
        when (tab.value) {
            "history" -> {
                // The history tab lists tasks first, then queues, each with a button that opens
                // its details through the model.
                items(jsonObjects(state.data.optJSONArray("tasks"))) { task ->
                    Card(Modifier.fillMaxWidth()) {
                        TaskSummaryColumn(actions, task)
                        TextButton(InspectTaskAction(model, task)) { Text("查看原任务") }
                    }
                }
                items(jsonObjects(state.data.optJSONArray("queues"))) { queue ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CompositeTaskLabel(queue)
                        TextButton(InspectQueueAction(model, queue)) { Text("查看") }
                    }
                }
            }
            "templates" -> items(jsonObjects(state.data.optJSONArray("templates"))) { template ->
                // Editing loads the template into the combo form; saving it then updates this id
                // at its revision.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(template.optString("name"), Modifier.weight(1f))
                    // org.json's optString gives "" and optInt gives 0 when a key is missing. A
                    // template without an id or revision therefore leaves these fields at their
                    // empty defaults.
                    TextButton({
                        templateId.value = template.optString("id"); templateRevision.value = template.optInt("revision")
                        comboName.value = template.optString("name"); steps.value = jsonObjects(template.optJSONArray("steps"))
                        tab.value = "combo"
                    }) { Text("编辑") }
                }
            }
            else -> {
                // The single, combo and availability tabs share this form. It receives the same
                // states that the template edit button fills.
                item { DomainScreenItemContent(credentials, credentialId, domains, actions, action, target, account, ssl, comboName, steps, proxied, https, retire, model, tab, project, templateId, templateRevision)(this) }
                // Only the availability tab adds its saved query tasks below the form.
                if (tab.value == "availability") items(jsonObjects(state.data.optJSONArray("availability_tasks"))) { task ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RegistrationQueryLabel(task)
                        TextButton(InspectAvailabilityAction(model, task)) { Text("查看") }
                    }
                }
            }
        }
    }
}
