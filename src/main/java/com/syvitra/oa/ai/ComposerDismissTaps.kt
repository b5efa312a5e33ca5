/*
 * Detects taps where it is attached. When the composer is expanded with an empty draft and no
 * attachments, a tap clears focus, hides the keyboard and collapses the composer.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun PointerInputScope.detectComposerDismissTaps(
    state: AppState,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    composerExpanded: MutableState<Boolean>
) {
    detectTapGestures(onTap = {
        // Collapse the composer on an outside tap only when nothing has been typed or attached
        if (composerExpanded.value && state.draft.isBlank() && state.attachments.isEmpty()) {
            manager.clearFocus()
            // The keyboard controller may be null, and then only focus and expansion change.
            controller?.hide()
            composerExpanded.value = false
        }
    })
}
