/*
 * Click handler object that only forwards to the controller's refresh().
 */
package com.syvitra.oa.ai

class RefreshAction(private val controller: PromptLibraryController) : () -> Unit {
  override fun invoke() { controller.refresh() }
}
