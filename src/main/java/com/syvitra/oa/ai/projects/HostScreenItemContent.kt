package com.syvitra.oa.ai.projects

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/**
 * Builds one card per server; every item shares the list, the selection state and the host state.
 */
class HostScreenItemContent(
    private val `$serverList`: List<HostServer>,
    private val `$selectedServer`: MutableState<HostServer>,
    private val `$state`: HostState
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // An index at or beyond serverList's size throws here.
        val server = `$serverList`[index]
        // Click handlers are remembered per selection state and server
        val onLongClick = remember(`$selectedServer`, server) {
            HostScreenCardLongClick(
                server,
                `$selectedServer`
            )
        }
        val onClick = remember(`$selectedServer`, server) {
            HostScreenCardClick(
                server,
                `$selectedServer`
            )
        }
        // The full-width card takes both tap and long press and is announced as a button.
        Card(
            modifier = Modifier.fillMaxWidth()
                .combinedClickable(
                    role = Role.Button,
                    onLongClick = onLongClick,
                    onClick = onClick
                ),
            shape = MaterialTheme.shapes.medium
        ) {
            // Content reads the same selection state the click handlers write to.
            HostScreenCardContent(server, `$state`, `$selectedServer`)
        }
    }
}
