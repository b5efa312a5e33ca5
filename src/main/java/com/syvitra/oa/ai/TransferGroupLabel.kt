/*
 * Shows the name of the transfer library group whose id matches the selected target group.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.TransferGroupLabel(controller: PromptLibraryController, targetGroup: MutableState<String>) {
  // A null library, null groups or no matching id all fall back to the fallback label text.
  val groupName = controller.transferLibrary?.groups?.firstOrNull { it.id == targetGroup.value }?.name ?: "未分组"
  Text("目标分组：$groupName")
}
