/*
 * Shows a paging row for the notes library, only while the library view is open and there is more
 * than one page of notes. The previous and next buttons call vm.goToPage with -1 or +1. Each
 * button is disabled at its own bound and whenever the state reports loading. The centre label
 * shows the current page over the page count.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

@Composable
internal fun NotesPageBar(
    showLibrary: androidx.compose.runtime.MutableState<Boolean>,
    state: androidx.compose.runtime.MutableState<NotesState>,
    vm: NotesViewModel
) {
    // One page or fewer hides the row entirely. With total 45 and pageSize 20 the row shows, and
    // the label's page count is (45 + 19) / 20 = 3.
    if (showLibrary.value && state.value.total > state.value.pageSize) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Going back is allowed only past page 1, so the page passed to goToPage never steps
            // below the first.
            TextButton(
                onClick = { vm.goToPage(-1) },
                enabled = state.value.page > 1 && !state.value.loading
            ) { NotesPagePrevLabel() }
            // Page count is the rounded-up quotient of total by page size, at least 1
            Text(
                text = "第 ${state.value.page} / ${max(1, (state.value.total + state.value.pageSize - 1) / state.value.pageSize)} 页",
                fontSize = 15.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Going forward depends on the hasMore flag rather than the computed page count, so
            // the two can disagree if the state's fields are out of step.
            TextButton(
                onClick = { vm.goToPage(1) },
                enabled = state.value.hasMore && !state.value.loading
            ) { NotesPageNextLabel() }
        }
    }
}

@Composable
internal fun NotesPagePrevLabel() = Text("上一页", fontSize = 15.sp)

@Composable
internal fun NotesPageNextLabel() = Text("下一页", fontSize = 15.sp)
