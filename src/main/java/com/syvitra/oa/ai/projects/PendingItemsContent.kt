package com.syvitra.oa.ai.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PendingItemsContent(
  private val state: MutableState<NativeProjectState>,
  private val model: DomainViewModel,
) {
  
  @Composable
  fun LazyItemScope.Content() {
    // Each pending key gets a label. A non-object value gives a null item and an empty path, so
    // that key shows no inspect button; the button reads back the record's path.
    for (key in state.value.pending.keys()) {
      val item = state.value.pending.optJSONObject(key)
      val path = item?.optString("path").orEmpty()
      Text("待核对原操作：$key")
      if (path.isNotBlank()) {
        TextButton(
          onClick = {
            model.inspect(path, item?.optString("method", "GET") ?: "GET")
          },
        ) {
          Text("高级核查")
        }
      }
    }
  }
}
