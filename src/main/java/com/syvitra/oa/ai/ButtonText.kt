/*
 * Shows a plain text label inside a row, such as a button's content.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ButtonText(label: String) {
    Text(label)
}
