/*
 * Adapts changeLayout into a (SessionListLayout) -> Unit callback. The store, identity, app state,
 * layout state and mode state are bound at construction, so each call only supplies the chosen
 * layout.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState

class LayoutChangeHandler(
    val layoutStore: SessionLayoutStore,
    val identity: Settings.AuthSnapshot,
    val state: AppState,
    val layoutState: MutableState<SessionListLayout>,
    val modeState: MutableState<String>,
) : (SessionListLayout) -> Unit {

    override fun invoke(layout: SessionListLayout) {
        changeLayout(
            layoutStore = layoutStore,
            identity = identity,
            state = state,
            layoutState = layoutState,
            modeState = modeState,
            layout = layout,
        )
    }
}
