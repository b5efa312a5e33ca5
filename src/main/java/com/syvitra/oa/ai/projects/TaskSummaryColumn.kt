/*
 * Shows a padded two-line summary of one task: a readable action label with its mapped state, then
 * the raw task id in smaller text.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun ColumnScope.TaskSummaryColumn(
    actions: List<JSONObject>,
    task: JSONObject
) {
    Column(Modifier.padding(12.dp)) {
        // The task stores only an action id, so it is looked up in actions by id, and the first
        // match wins.
        val action = actions.firstOrNull { it.optString("id") == task.optString("action") }
        // With no match the raw action id is shown instead, so action "x" absent from actions
        // displays as "x · state". A matched action with no label gives an empty label, not this
        // fallback.
        val label = action?.optString("label") ?: task.optString("action")
        val state = task.optString("state")
        Text("$label · ${nativeTaskState(state)}")
        Text(task.optString("id"), fontSize = 14.sp)
    }
}
