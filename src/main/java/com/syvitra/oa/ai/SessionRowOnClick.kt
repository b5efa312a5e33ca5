/*
 * Holds the same session-selection logic as a function object: a click sets the target to the
 * session id, empties the group query and enters "move" mode.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState

class SessionRowOnClick(
  private val active: SessionListEnhancements?,
  private val session: Session,
  private val targetState: MutableState<String>,
  private val groupQueryState: MutableState<String>,
  private val modeState: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    // A null active is treated as not busy.
    if (active == null || !active.busy) {
      targetState.value = session.id
      groupQueryState.value = ""
      modeState.value = "move"
    }
  }
}
