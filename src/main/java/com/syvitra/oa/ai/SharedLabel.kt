/*
 * Label whose check mark appears only while the controller's owner is 0.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.SharedLabel(controller: PromptLibraryController) {
  Text(if (controller.owner == 0) "✓ 共享" else "共享")
}
