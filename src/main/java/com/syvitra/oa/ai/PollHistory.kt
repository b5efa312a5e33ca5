/*
 * Triggers loadHistory with false, as a suspendable polling step.
 */
package com.syvitra.oa.ai

internal suspend fun AppViewModel.pollHistory() {
    loadHistory(false)
}
