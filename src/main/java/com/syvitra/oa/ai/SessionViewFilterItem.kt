/*
 * List item that renders SessionViewFilter for the given selection, hands each choice straight to
 * onSelectView, and insets the filter 16 dp on both horizontal sides.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SessionViewFilterItem(
    val selectedView: SessionView,
    val onSelectView: (SessionView) -> Unit,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        SessionViewFilter(
            selected = selectedView,
            onSelect = onSelectView,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
