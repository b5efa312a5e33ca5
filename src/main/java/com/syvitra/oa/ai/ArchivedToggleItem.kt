/*
 * Renders a full-width row holding one text button whose label comes from the archived sessions
 * and the current mode. A click flips the shared mode state between "archived" and the empty
 * string.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class ArchivedToggleItem(
    private val mode: MutableState<String>,
    private val archivedSessions: List<Session>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                // Switches between the archived view and the default (empty) mode
                onClick = { mode.value = if (mode.value == "archived") "" else "archived" },
                modifier = Modifier.weight(1f),
            ) {
                ArchivedToggleLabel(archivedSessions, mode)
            }
        }
    }
}
