/*
 * Click handler object that only forwards to the controller's verify().
 */
package com.syvitra.oa.ai

class VerifyAction(private val controller: PromptLibraryController) : () -> Unit {
  override fun invoke() { controller.verify() }
}
