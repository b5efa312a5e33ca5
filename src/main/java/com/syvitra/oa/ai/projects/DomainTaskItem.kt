/*
 * Shows one domain task as a full-width card in a lazy list item. It passes the task JSON, the
 * view model and the caller's confirmation, project-state and account holders unchanged to
 * DomainTaskCardContent.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
internal fun LazyItemScope.DomainTaskItem(
    task: JSONObject,
    confirmation: MutableState<String>,
    state: MutableState<NativeProjectState>,
    model: DomainViewModel,
    account: MutableState<String>
) {
    // The card holds no state of its own, so any change goes through the caller's MutableState
    // holders.
    Card(Modifier.fillMaxWidth()) {
        DomainTaskCardContent(task, confirmation, state, model, account)
    }
}
