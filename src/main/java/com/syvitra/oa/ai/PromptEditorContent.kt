/*
 * Renders a prompt-template editor inside a column: a weighted, scrollable form for the title,
 * group, steps and their models, followed by a save button below it. Every edit writes a new copy
 * of the template into the caller-owned itemState, so the caller always holds the current draft.
 * Tapping the group button only sets chooseState to true; showing a picker is left to the caller.
 * While busy, every input and button is disabled.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.PromptEditorContent(
    busy: Boolean,
    save: (PromptTemplate) -> Unit,
    error: String,
    itemState: MutableState<PromptTemplate>,
    chooseState: MutableState<Boolean>,
    groups: List<PromptGroup>,
    models: List<Pair<ModelChoice?, String>>,
) {
    // Delegated vars read and write the caller's MutableState, so assignments inside callbacks
    // trigger recomposition here and elsewhere.
    var item by itemState
    var choose by chooseState
    // weight(1f) lets the form take the leftover height and scroll, keeping the save button
    // visible below it.
    Column(
        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        OutlinedTextField(
            value = item.title,
            onValueChange = { item = item.copy(title = it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("标题") },
        )
        TextButton(onClick = { choose = true }, enabled = !busy) {
            // A group id that matches no group shows the "未分组" label.
            Text(groups.firstOrNull { it.id == item.group }?.name ?: "未分组")
        }
        // The index captured here is used by each callback, so each field and button acts only on
        // its own step.
        item.steps.forEachIndexed { index, step ->
            OutlinedTextField(
                value = step,
                onValueChange = { text ->
                    item = item.copy(steps = item.steps.mapIndexed { i, s -> if (i == index) text else s })
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("步骤 ${index + 1}") },
                minLines = 3,
            )
            // StepModelField is handed a callback that replaces the whole item with whatever it
            // returns.
            StepModelField(item, index, models, !busy) { item = it }
            // Delete and move are hidden with a single step, so this editor never removes the last
            // one.
            if (item.steps.size > 1) {
                Row {
                    TextButton(onClick = { item = item.removeStep(index) }, enabled = !busy) { Text("删除") }
                    TextButton(onClick = { item = item.moveUp(index) }, enabled = !busy && index > 0) { Text("上移") }
                }
            }
        }
        // A new step starts empty, which keeps saving disabled until it is filled; at 30 steps the
        // button is disabled.
        TextButton(
            onClick = { item = item.copy(steps = item.steps + "") },
            enabled = !busy && item.steps.size < 30,
        ) { Text("添加步骤") }
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
        }
    }
    // Title up to 80 code points; every step non-blank and at most 100000 UTF-8 bytes.
    val canSave = !busy &&
        item.title.isNotBlank() &&
        item.title.codePointCount(0, item.title.length) <= 80 &&
        item.steps.all { it.isNotBlank() && it.toByteArray(Charsets.UTF_8).size <= 100000 }
    // The kind is derived at save time, e.g. three steps give "queue" and one gives "single".
    Button(
        onClick = { save(item.copy(kind = if (item.steps.size > 1) "queue" else "single")) },
        modifier = Modifier.fillMaxWidth(),
        enabled = canSave,
    ) { Text("保存") }
}
