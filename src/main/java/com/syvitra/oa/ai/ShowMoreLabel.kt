/*
 * Shows the current limit against the size of pinnedFirst, so a limit of 40 with 120 sessions
 * reads 40 / 120.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class ShowMoreLabel(private val limit: Int, private val pinnedFirst: List<Session>) {
  @Composable
  fun RowScope.Content() {
    Text("显示更多会话（已显示 $limit / ${pinnedFirst.size}）", fontSize = 14.sp)
  }
}
