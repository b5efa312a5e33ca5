/*
 * Builds the label for the archived-sessions toggle row, and ArchivedToggleLabel wraps
 * ArchivedLabel so callers inside a Row can show it without creating the class themselves.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class ArchivedLabel(
  private val archivedSessions: List<Session>,
  private val modeState: MutableState<String>
) {
  @Composable
  fun RowScope.Content() {
    // The arrow points down only while mode is "archived", and weight(1f) lets the label take the
    // row's leftover width.
    Text((if (modeState.value == "archived") "▾" else "▸") + " 已归档 · ${archivedSessions.size}", modifier = Modifier.weight(1f))
  }
}

@Composable
internal fun RowScope.ArchivedToggleLabel(archivedSessions: List<Session>, mode: MutableState<String>) =
    with(ArchivedLabel(archivedSessions, mode)) { Content() }
