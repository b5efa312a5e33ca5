/*
 * Picks the queue control's label from the queue flags in the app state.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class QueueStateLabel(
    private val state: AppState,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = when {
                state.queueBusy -> "正在确认…"
                state.queueTargetPaused != null -> "核验"
                state.queuePaused -> "恢复"
                else -> "暂停"
            },
            fontSize = 15.sp,
        )
    }
}
