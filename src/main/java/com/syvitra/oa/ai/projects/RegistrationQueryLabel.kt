/*
 * Renders a one-line label for a registration query from its id and its state, with the state
 * mapped through nativeTaskState.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun RowScope.RegistrationQueryLabel(task: JSONObject) {
    val id = task.optString("id")
    val state = task.optString("state")
    Text("注册查询：$id · ${nativeTaskState(state)}")
}
