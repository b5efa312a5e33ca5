/*
 * Renders one session through the supplied row composable and gives it a click handler that,
 * unless enhancements report busy, makes that session the target, clears the group query and
 * switches mode to "move".
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SessionRowItem(
  private val row: @Composable (Session, () -> Unit) -> Unit,
  private val active: SessionListEnhancements?,
  private val targetState: MutableState<String>,
  private val groupQueryState: MutableState<String>,
  private val modeState: MutableState<String>
) {
  @Composable
  operator fun invoke(session: Session) {
    // Rebuilt only when session or active changes, and a null active counts as not busy.
    val onSelect = remember(session, active) {
      { if (active?.busy != true) { targetState.value = session.id; groupQueryState.value = ""; modeState.value = "move" } }
    }
    row(session, onSelect)
  }
}
