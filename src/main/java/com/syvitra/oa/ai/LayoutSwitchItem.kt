/*
 * Composable list item that shows SessionLayoutSwitch for the current layout. Selections go
 * through a remembered LayoutChangeHandler built from this item's fields.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class LayoutSwitchItem(
    val layoutState: MutableState<SessionListLayout>,
    val layoutStore: SessionLayoutStore,
    val identity: Settings.AuthSnapshot,
    val state: AppState,
    val modeState: MutableState<String>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        val layoutState = layoutState
        val layoutStore = layoutStore
        val identity = identity
        val state = state
        val modeState = modeState
        // Reading value during composition makes this item recompose when the layout state
        // changes, so the switch always shows the current selection.
        val layout = layoutState.value
        // The mode state is captured but not part of the keys.
        val onLayoutChange = remember(layoutState, layoutStore, identity, state) {
            // This instance is reused across recompositions while the four keys stay equal, which
            // keeps onSelect's identity stable for SessionLayoutSwitch.
            LayoutChangeHandler(
                layoutStore = layoutStore,
                identity = identity,
                state = state,
                layoutState = layoutState,
                modeState = modeState,
            )
        }
        SessionLayoutSwitch(
            layout = layout,
            onSelect = onLayoutChange,
        )
    }
}
