/*
 * Renders a one-line label for a composite task from its name and its state, with the state passed
 * through nativeTaskState for display.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun RowScope.CompositeTaskLabel(task: JSONObject) {
    val name = task.optString("name")
    val state = task.optString("state")
    Text("组合：$name · ${nativeTaskState(state)}")
}
