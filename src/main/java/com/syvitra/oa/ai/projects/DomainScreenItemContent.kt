/*
 * Renders a domain-task form in a list item and turns its fields into JSON requests sent through
 * the view model. The class only reads and writes MutableState holders passed in by the caller, so
 * every edit lands in the caller's state. The domain tab and the selected action decide which
 * fields appear. The submit buttons build a body with domainStep, tag it with a fresh request id,
 * and post it with a readback path built from that same id. The combo tab also keeps an ordered
 * list of steps, which saveTemplate can store as a template under a kept id and a rising revision.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Credential and action entries are JSON objects read by their "id" and "label" keys, and for
 * actions also by "danger". Because the form keeps no state of its own, the values survive as long
 * as the caller keeps these holders.
 */
internal class DomainScreenItemContent(
    private val credentials: List<JSONObject>,
    private val credentialId: MutableState<String>,
    private val domains: MutableState<String>,
    private val actions: List<JSONObject>,
    private val action: MutableState<String>,
    private val target: MutableState<String>,
    private val account: MutableState<String>,
    private val ssl: MutableState<String>,
    private val comboName: MutableState<String>,
    private val steps: MutableState<List<JSONObject>>,
    private val proxied: MutableState<Boolean>,
    private val https: MutableState<Boolean>,
    private val retire: MutableState<Boolean>,
    private val model: DomainViewModel,
    private val domainTab: MutableState<String>,
    private val project: MutableState<NativeProjectState>,
    private val templateId: MutableState<String>,
    private val templateRevision: MutableState<Int>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The availability tab relabels the credential picker and hides every
                // action-specific field below.
                val availability = domainTab.value == "availability"
                val credentialLabel = if (availability) "阿里云账号" else "Cloudflare 账号"
                // optString yields an empty string for a missing key, so a credential without an
                // id maps to the empty id.
                NativeChoice(credentialLabel, credentialId.value, credentials.map { it.optString("id") to it.optString("label") }) { credentialId.value = it }
                // The error text comes from the project's data and only appears on the
                // availability tab.
                if (availability && project.value.data.optString("availability_error").isNotBlank()) Text(project.value.data.optString("availability_error"), color = MaterialTheme.colorScheme.error)
                // DomainTextTransfer and the text field below both write domains.value, so
                // whichever changes it last sets the text that is submitted.
                DomainTextTransfer(domains.value, { domains.value = it }, project.value.subject)
                OutlinedTextField(domains.value, { domains.value = it }, label = { Text("域名") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                if (!availability) {
                    DomainActionPicker(action.value, actions) { action.value = it }
                    // An action that is unknown, or has no danger flag, gives null or false here,
                    // so no warning is shown.
                    if (actions.firstOrNull { it.optString("id") == action.value }?.optBoolean("danger") == true) Text("高风险操作：请检查预览影响范围，再按要求输入确认文字。", color = MaterialTheme.colorScheme.error)
                    // Target and proxy inputs only apply to these three DNS actions; on other
                    // actions their old values stay in state and are still sent by domainStep.
                    if (action.value in listOf("dns_root_www", "dns_root_wildcard", "dns_replace")) {
                        OutlinedTextField(target.value, { target.value = it }, label = { Text("目标") }, modifier = Modifier.fillMaxWidth())
                        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(proxied.value, { proxied.value = it }); Text("通过 Cloudflare 代理") }
                    }
                    if (action.value == "zone_add") OutlinedTextField(account.value, { account.value = it }, label = { Text("Cloudflare 账号") }, modifier = Modifier.fillMaxWidth())
                    // The SSL options use the same string as id and label, so the button shows the
                    // stored mode itself.
                    if (action.value == "ssl_https") { NativeChoice("SSL模式", ssl.value, listOf("strict", "full", "flexible", "off").map { it to it }) { ssl.value = it }; Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(https.value, { https.value = it }); Text("始终 HTTPS") } }
                    if (action.value == "cache_migrate") Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(retire.value, { retire.value = it }); Text("迁移核验成功后停用源 Page Rule") }
                }
                if (domainTab.value == "combo") {
                    OutlinedTextField(comboName.value, { comboName.value = it }, label = { Text("组合名称") }, modifier = Modifier.fillMaxWidth())
                    // Appends a snapshot of the current action fields. Pressing it twice adds two
                    // equal steps, and later edits to the fields do not change steps already
                    // added.
                    TextButton({ steps.value = steps.value + domainStep(action.value, target.value, proxied.value, account.value, ssl.value, https.value, retire.value) }) { Text("加入当前动作") }
                    steps.value.forEachIndexed { index, step ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Moves a step up by removing it and reinserting it one slot earlier.
                            // For [a,b,c] at index 2, removing c gives [a,b], and inserting at 1
                            // gives [a,c,b]. A new list is assigned so the state change is
                            // noticed.
                            if (index > 0) TextButton({ steps.value = steps.value.toMutableList().also { it.add(index - 1, it.removeAt(index)) } }) { Text("↑") }
                            // Moves a step down the same way. For [a,b,c] at index 0, removing a
                            // gives [b,c], and inserting at 1 gives [b,a,c].
                            if (index < steps.value.lastIndex) TextButton({ steps.value = steps.value.toMutableList().also { it.add(index + 1, it.removeAt(index)) } }) { Text("↓") }
                            // Shows the action's label when it is found and otherwise the raw
                            // action id.
                            Text("${index + 1} · ${actions.firstOrNull { it.optString("id") == step.optString("action") }?.optString("label") ?: step.optString("action")}", modifier = Modifier.weight(1f))
                            // Deletes by position, so equal steps elsewhere in the list are kept.
                            TextButton({ steps.value = steps.value.filterIndexed { stepIndex, _ -> stepIndex != index } }) { Text("删除") }
                        }
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        // Saving needs no write in progress, at least one step and a non-blank
                        // name.
                        TextButton({ saveTemplate(model, templateId, templateRevision, comboName.value, steps.value) }, enabled = !project.value.writing && steps.value.isNotEmpty() && comboName.value.isNotBlank()) { Text("保存组合模板") }
                        // Clearing the id and setting the revision to 0 makes the next save create
                        // a new template instead of updating the previous one.
                        TextButton({ templateId.value = ""; templateRevision.value = 0; steps.value = emptyList(); comboName.value = "" }) { Text("新建组合") }
                    }
                }
                // The account-save button appears only for zone_add outside the availability tab.
                // Its request id goes into the body, the key and the readback path.
                if (!availability && action.value == "zone_add") TextButton({
                        val request = NativeProjectViewModel.newRequestId()
                        model.submit("/api/domain-operations/accounts", JSONObject().put("request_id", request).put("credential", credentialId.value), "create:$request", request, readback = "/api/domain-operations/accounts/$request")
                    }, enabled = !project.value.writing && credentialId.value.isNotBlank()) { Text("保存 Cloudflare 账号") }
                Button({
                        val request = NativeProjectViewModel.newRequestId()
                        // Every tab starts from the same step fields, so even an availability task
                        // carries the action options along with the credential and domains.
                        val body = domainStep(action.value, target.value, proxied.value, account.value, ssl.value, https.value, retire.value).put("request_id", request).put("credential", credentialId.value).put("domains", domains.value)
                        // The combo tab adds a name, with a fixed fallback when blank, and the
                        // whole step list to the body. The current action fields also stay at the
                        // top level.
                        val path = when (domainTab.value) { "availability" -> "/api/domain-availability/tasks"; "combo" -> { body.put("name", comboName.value.ifBlank { "安卓组合" }).put("steps", JSONArray(steps.value)); "/api/domain-operations/queues/review" }; else -> "/api/domain-operations/preview" }
                        // Each readback path is the collection under the tab's endpoint followed
                        // by the request id, so the result is fetched by the id just sent.
                        val resultPath = when (domainTab.value) { "availability" -> "/api/domain-availability/tasks/$request"; "combo" -> "/api/domain-operations/queues/$request"; else -> "/api/domain-operations/tasks/$request" }
                        model.submit(path, body, "create:$request", request, readback = resultPath)
                    }, enabled = !project.value.writing && credentialId.value.isNotBlank() && domains.value.isNotBlank() && (domainTab.value != "combo" || steps.value.isNotEmpty())) { Text("提交域名任务") }
            }
    }

    private companion object {
        private fun saveTemplate(model: DomainViewModel, templateIdState: MutableState<String>, templateRevisionState: MutableState<Int>, comboName: String, steps: List<JSONObject>) {
            // A blank id means no template has been saved since the last reset, so a new id is
            // made. This is also the only place a template id is created.
            val templateId = templateIdState.value.ifBlank { NativeProjectViewModel.newRequestId() }
            model.submit("/api/domain-operations/templates/save", JSONObject().put("id", templateId).put("revision", templateRevisionState.value).put("name", comboName).put("steps", JSONArray(steps)), "template:$templateId", templateId)
            // The id is kept and the revision advanced after submit is called, so the next save
            // updates the same template at the revision that this save gives it.
            templateIdState.value = templateId; templateRevisionState.value += 1
        }
    }
}

/**
 * A dropdown of (id, label) options that shows the label of value and reports a chosen id through
 * onChange; a value matching no option shows the placeholder.
 */
@Composable
internal fun NativeChoice(label: String, value: String, options: List<Pair<String, String>>, onChange: (String) -> Unit) {
    // The open flag is remembered for this call site only, so each NativeChoice opens and closes
    // on its own.
    var open by remember { mutableStateOf(false) }
    Box {
        // When ids repeat, the first matching option supplies the label.
        OutlinedButton({ open = true }, Modifier.fillMaxWidth()) { Text("$label：${options.firstOrNull { it.first == value }?.second ?: "请选择"}") }
        DropdownMenu(open, { open = false }) {
            // Picking an item reports its id first and then closes the menu, and the caller's
            // onChange decides whether the value is stored.
            options.forEach { (id, text) -> DropdownMenuItem({ Text(text) }, { onChange(id); open = false }) }
        }
    }
}

// One preview or queue step: the action and all of its option fields.
internal fun domainStep(action: String, target: String, proxied: Boolean, account: String, ssl: String, https: Boolean, retire: Boolean): JSONObject =
    JSONObject().put("action", action).put("target", target).put("proxied", proxied).put("account", account)
        .put("ssl", ssl).put("https", https).put("retire", retire)
