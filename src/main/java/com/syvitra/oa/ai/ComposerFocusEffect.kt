/*
 * This suspending effect focuses the composer and raises the soft keyboard, but only while the
 * composer is marked expanded.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ComposerFocusEffect(
    private val keyboard: SoftwareKeyboardController?,
    private val composerExpanded: MutableState<Boolean>,
    private val composerFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the composer is collapsed, the effect returns at once, with no delay, focus request
        // or keyboard.
        if (!composerExpanded.value) {
            return
        }
        delay(80)
        // runCatching swallows any exception from requestFocus, so the keyboard is still shown
        // when focusing fails. A null keyboard controller shows nothing.
        runCatching { composerFocus.requestFocus() }
        keyboard?.show()
    }
}
