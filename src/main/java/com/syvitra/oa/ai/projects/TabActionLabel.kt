/*
 * Picks the main action button text from the selected tab: "availability" and "combo" each get
 * their own label, and every other value, blank included, gets the preview label.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TabActionLabel(tab: MutableState<String>) {
    Text(
        when (tab.value) {
            "availability" -> "创建查询任务"
            "combo" -> "审阅组合计划"
            else -> "生成预览（不直接执行写入）"
        }
    )
}
