package com.syvitra.oa.ai

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The round floating button of the workbench shell, e.g. the project switcher. */
@Composable
fun CircleWorkbenchButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    FloatingActionButton(onClick = onClick, modifier = modifier.size(56.dp), shape = CircleShape, content = content)
}
