/*
 * Shows the edit model's label and reasoning label, or a fallback text when no model is chosen.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.EditModelLabel(editModel: MutableState<ModelChoice?>) {
    Text(editModel.value?.let { "${it.label} · ${reasoningLabel(it.variant)}" } ?: "模型：保留原配置")
}
