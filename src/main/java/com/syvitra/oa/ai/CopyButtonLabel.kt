/*
 * Shows a copy label that switches to confirmation text while the copied state holds this
 * template's id.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PromptTemplateCopyLabel(template: PromptTemplate, copied: MutableState<String?>) {
    // Any other id, or null, keeps the plain label, so only one template shows the confirmation.
    val label = if (copied.value == template.id) "已复制正文" else "复制正文"
    Text(label)
}

// Label of the copy button; confirms once this template's body has been copied.
private class CopyButtonLabel(
    private val template: PromptTemplate,
    private val copied: MutableState<String>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (copied.value == template.id) "已复制" else "复制正文")
    }
}
