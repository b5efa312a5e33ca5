/*
 * Draws a pin or unpin menu label: the pinned flag picks unpin wording when true and pin wording
 * otherwise, followed by a pin icon. weight(1f) lets the text fill the row so the icon sits at the
 * end; PinLabel wraps an instance for RowScope callers.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

class SessionActionsPinLabel(private val pinned: Boolean) {
    @Composable
    fun RowScope.Content() {
        Text(
            (if (pinned) "取消置顶" else "置顶"),
            modifier = Modifier.Companion.weight(1f),
            fontSize = 16.sp
        )
        Icon(Icons.Filled.PushPin, null)
    }
}

@Composable
internal fun RowScope.PinLabel(pinned: Boolean) = with(SessionActionsPinLabel(pinned)) { Content() }
