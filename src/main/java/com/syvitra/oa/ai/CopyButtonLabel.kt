package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.CopyButtonLabel(template: PromptTemplate, copied: MutableState<String?>) {
    // Only the template whose id equals copied.value shows the confirmation label.
    val label = if (copied.value == template.id) "已复制正文" else "复制正文"
    Text(label)
}
