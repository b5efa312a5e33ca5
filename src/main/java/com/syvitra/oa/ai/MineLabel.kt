/*
 * Label whose check mark appears only while the controller's owner equals its userId.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.MineLabel(controller: PromptLibraryController) {
  Text(if (controller.owner == controller.userId) "✓ 我的" else "我的")
}
