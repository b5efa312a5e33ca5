/*
 * Click handler that works like the queue handler but pairs the template with the "replace" mode
 * before calling readModels().
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState

class ReplaceAction(
  private val template: PromptTemplate,
  private val controller: PromptLibraryController,
  private val using: MutableState<Pair<PromptTemplate, String>?>
) : () -> Unit {
  override fun invoke() {
    using.value = template to "replace"
    controller.readModels()
  }
}
