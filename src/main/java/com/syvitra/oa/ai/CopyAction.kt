/*
 * Click handler that puts a template's only step on the clipboard, then stores the template's id
 * in shared state as the copied one.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class CopyAction(
  private val clipboard: ClipboardManager,
  private val template: PromptTemplate,
  private val copied: MutableState<String?>
) : () -> Unit {
  override fun invoke() {
    // single() throws unless steps holds exactly one entry.
    clipboard.setText(AnnotatedString(template.steps.single()))
    copied.value = template.id
  }
}
