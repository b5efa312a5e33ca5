/*
 * Renders one lazy-list item: a full-width row that starts with the caller's toolbar slot,
 * followed by controls chosen by compactHeader. In compact mode it adds a dropdown layout switch
 * wired to a remembered LayoutChangeHandler, and an icon that opens a tools menu. Otherwise a
 * spacer pushes a views toggle and an edit button to the row's end. All interaction writes to the
 * MutableState fields passed in, so the caller owns that state and recomposition reflects each
 * change.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class ToolbarRowItem(
    val toolbar: @Composable RowScope.() -> Unit,
    val compactHeader: Boolean,
    val layoutState: MutableState<SessionListLayout>,
    val layoutStore: SessionLayoutStore,
    val identity: Settings.AuthSnapshot,
    val state: AppState,
    val active: SessionListEnhancements?,
    val modeState: MutableState<String>,
    val toolsOpenState: MutableState<Boolean>,
    val showViewsState: MutableState<Boolean>,
    val targetState: MutableState<String>,
    val nameState: MutableState<String>,
    val showEmptyState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Properties are copied into locals once per composition, and the lambdas below capture
        // these locals.
        val toolbar = toolbar
        val compactHeader = compactHeader
        val layoutState = layoutState
        val layoutStore = layoutStore
        val identity = identity
        val state = state
        val active = active
        val modeState = modeState
        val showViewsState = showViewsState
        val toolsOpenState = toolsOpenState
        val targetState = targetState
        val nameState = nameState
        val showEmptyState = showEmptyState
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The toolbar slot runs inside RowScope, so its content can use row modifiers such as
            // weight and always sits first in the row.
            toolbar()
            if (compactHeader) {
                // Reading value here subscribes this item to layout changes, so the dropdown
                // switch reflects the current layout.
                val layout = layoutState.value
                // The mode state is captured but not part of the keys.
                val onLayoutChange = remember(layoutState, layoutStore, identity, state) {
                    // Kept across recompositions while the four keys are equal; each selection is
                    // forwarded to changeLayout with the bound store, identity and states.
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
                    dropdown = true,
                    onSelect = onLayoutChange,
                )
                // The Box gives DropdownMenu an anchor, so the menu opens at the icon button's
                // position.
                Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                    // Clicking only sets the flag; the menu's expanded value is read from it, so
                    // dismissal must reset it to false.
                    IconButton(onClick = { toolsOpenState.value = true }) {
                        ToolsIcon()
                    }
                    DropdownMenu(
                        expanded = toolsOpenState.value,
                        onDismissRequest = { toolsOpenState.value = false },
                    ) {
                        // Receives the same shared state objects that the wide header's buttons
                        // use, so either header style drives the same views, target, name, mode
                        // and empty-list fields.
                        ToolsMenuContent(
                            showViewsState = showViewsState,
                            toolsOpenState = toolsOpenState,
                            targetState = targetState,
                            nameState = nameState,
                            modeState = modeState,
                            showEmptyState = showEmptyState,
                        )
                    }
                }
            } else {
                // The weighted spacer takes all width left after the toolbar, pushing the two
                // buttons to the end of the row.
                Spacer(Modifier.weight(1f))
                // Each click flips the views flag; the label reads the same state, so it can show
                // the current value.
                TextButton(onClick = { showViewsState.value = !showViewsState.value }) {
                    ViewsButtonLabel(showViewsState)
                }
                // Edit clears target and name before setting mode to "edit", so editing starts
                // with empty fields. The button is disabled while the active enhancements report
                // busy; a null active counts as not busy.
                TextButton(
                    onClick = {
                        targetState.value = ""
                        nameState.value = ""
                        modeState.value = "edit"
                    },
                    enabled = !(active?.busy ?: false),
                ) {
                    EditButtonLabel()
                }
            }
        }
    }
}
