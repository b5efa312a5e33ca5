/*
 * Picks the save button text: a blank or whitespace-only template id means a new template, and
 * anything else updates the current one.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TemplateSaveButtonLabel(templateId: MutableState<String>) {
    Text(if (templateId.value.isBlank()) "保存为新模板" else "更新当前模板")
}
