/*
 * Title for the transfer target choice, taken from the first transferTargets pair whose first
 * element equals the selected id.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.TransferTargetTitle(controller: PromptLibraryController, target: MutableState<Int?>) {
  // A null or unmatched selection shows the fallback prompt text.
  Text(controller.transferTargets.firstOrNull { it.first == target.value }?.second ?: "选择目标模板库")
}
