/*
 * Draws a card for each lazy-list row: a header with the item's name and its edit and delete
 * buttons, the raw JSON text, and, on the combos tab, a button recording the item's template id
 * and revision. The actions only write the MutableState objects the caller supplies.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private class DomainItemCardContent(
  private val items: List<Any?>,
  private val steps: MutableState<List<String>?>,
  private val comboName: MutableState<String?>,
  private val templateId: MutableState<Int?>,
  private val templateRevision: MutableState<Int?>,
  private val tab: MutableState<String?>,
  private val pendingDelete: MutableState<JSONObject?>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val item = items[index] as JSONObject
    Card(modifier = Modifier.fillMaxWidth()) {
      Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Edit sets the same four step names for any item; delete just stages the item in
        // pendingDelete.
        DomainItemCard(
          item = item,
          onEdit = {
            steps.value = listOf("target_name", "target_code", "supervision_basis", "remark")
          },
          onDelete = { pendingDelete.value = item },
        )
        // Shows the whole object as compact JSON under the header.
        Text(item.toString(), style = MaterialTheme.typography.bodySmall)
        if (tab.value == "combos") {
          // optInt yields 0 for a missing or non-numeric field, so both states get 0, never null.
          Button(onClick = {
            templateId.value = item.optInt("template_id")
            templateRevision.value = item.optInt("revision")
          }) {
            Text("生产本套工作包")
          }
        }
      }
    }
  }
}

// An item's name (or id) with its edit and delete buttons.
@Composable
internal fun DomainItemCard(item: JSONObject, onEdit: () -> Unit, onDelete: () -> Unit) {
  // A blank or missing name falls back to the id, e.g. {"id":7} shows 7.
  Text(item.optString("name").ifBlank { item.optString("id") }, style = MaterialTheme.typography.titleSmall)
  Row {
    TextButton(onEdit) { Text("编辑") }
    TextButton(onDelete) { Text("删除") }
  }
}
