/*
 * Renders one server card in the list mode and the menu that picks a mind-map layer. Tap and long
 * press both write the card's server id into the shared `selected` state, and that state makes the
 * matching card's title bold. The card body shows the server's number, name and `hostStatus`, then
 * `HostResourceBody` with the full server list and the server's backup summary from `HostState`.
 * `LayerMenuItems` writes the chosen index into `layer` and closes the menu.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One card per server in the list mode; selected holds the id of the server whose actions are open.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HostServerItem(server: HostServer, selected: MutableState<String?>, state: HostState) {
    // Click handlers are remembered per selection state and server
    val onLongClick = remember(selected, server) { HostScreenCardLongClick(server, selected) }
    // Keying `remember` on both `selected` and `server` builds new handlers when either object
    // changes, so a handler never writes a stale server's id.
    val onClick = remember(selected, server) { HostScreenCardClick(server, selected) }
    Card(
        modifier = Modifier.fillMaxWidth()
            .combinedClickable(
                role = Role.Button,
                onLongClick = onLongClick,
                onClick = onClick
            ),
        shape = MaterialTheme.shapes.medium
    ) {
        // The same `selected` state passed to the handlers is read here, so a tap updates this
        // card's title weight.
        HostScreenCardContent(server, state, selected)
    }
}

/**
 * Tap and long press do the same thing: set `selected` to this server's id. Pressing a card that
 * is already selected keeps it selected rather than clearing it.
 */
internal fun HostScreenCardClick(server: HostServer, selected: MutableState<String?>): () -> Unit = { selected.value = server.id }

internal fun HostScreenCardLongClick(server: HostServer, selected: MutableState<String?>): () -> Unit = { selected.value = server.id }

@Composable
internal fun HostScreenCardContent(server: HostServer, state: HostState, selected: MutableState<String?>) {
    // Only cards whose server id equals `selected.value` get a bold title; every other card uses
    // medium weight.
    Text(
        "#${server.number} ${server.name} · ${hostStatus(server)}",
        Modifier.padding(start = 14.dp, top = 14.dp, end = 14.dp),
        fontWeight = if (selected.value == server.id) FontWeight.Bold else FontWeight.Medium,
    )
    // Unlike the title, which has no bottom padding, the body is padded 14dp on all sides.
    HostResourceBody(server, state.servers, state.backupSummary(server), Modifier.padding(14.dp))
}

/** The mind-map depths of hostMapLayout: 0 root servers, 1 all servers, 2 with projects, 3 with domains. */
@Composable
internal fun LayerMenuItems(layer: MutableIntState, layerMenuOpen: MutableState<Boolean>) {
    // The list position is the value written to `layer`, so the order of labels fixes the mapping.
    // For example, picking the third entry sets `layer` to 2.
    listOf("根服务器", "全部服务器", "含项目", "含域名").forEachIndexed { index, label ->
        DropdownMenuItem({ Text("$index · $label") }, onClick = {
            layer.intValue = index
            layerMenuOpen.value = false
        })
    }
}
