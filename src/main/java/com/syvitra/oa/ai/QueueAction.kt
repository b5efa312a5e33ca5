/*
 * Click handler that stores the template paired with the "queue" mode in shared state, then asks
 * the controller to read models.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState

class QueueAction(
  private val template: PromptTemplate,
  private val controller: PromptLibraryController,
  private val using: MutableState<Pair<PromptTemplate, String>?>
) : () -> Unit {
  override fun invoke() {
    using.value = template to "queue"
    controller.readModels()
  }
}
