/*
 * Shows each inspect option as a button reading its method and path; tapping selects that option
 * in the model.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class DomainInspectItemContent(
  private val items: List<Any?>,
  private val model: DomainViewModel,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    // Entries must be JSONObjects; any other entry fails this cast.
    val option = items[index] as JSONObject
    TextButton(
      onClick = { model.selectInspectOption(option) },
    ) {
      Text("${option.optString("method")} ${option.optString("path")}")
    }
  }
}
