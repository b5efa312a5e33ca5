/*
 * Draws one mindmap node box as composable content. A server node whose serverId is found in
 * serverIndex gets a resource body with its backup summary. Every other node gets an icon, a
 * label, its title and its non-blank content lines. A footer row may add an edit button for
 * server-kind nodes and an expand or collapse toggle for nodes that have children. The toggle
 * writes into the shared overrides state, and it reads expandedKeys to decide what to write.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Node kinds: 0 is a server, 1 a registered project, anything else a registered domain.
internal class HostMindmapNodeContent(
    private val box: HostMapBox,
    private val serverIndex: Map<String, HostServer>,
    private val servers: List<HostServer>,
    private val backupSummary: (HostServer) -> String,
    private val titleStyle: TextStyle,
    private val content: Map<String, List<String>>,
    private val dark: Boolean,
    private val bodyStyle: TextStyle,
    private val onServer: (String) -> Unit,
    private val children: Map<String, List<HostMapNode>>,
    private val overrides: MutableState<Map<String, Boolean>>,
    private val expandedKeys: Set<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .background(hostNodeBackground(box.node.kind))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The lookup can return null. A kind-0 node with an unknown serverId then falls to the
            // else branch and is drawn like a registered node.
            val served = serverIndex[box.node.serverId]
            if (box.node.kind == 0 && served != null) {
                HostResourceBody(
                    server = served,
                    servers = servers,
                    backup = backupSummary(served),
                    testTag = "host-node-title-${box.node.key}",
                )
            } else {
                // Only kind 1 gets the folder icon. Every other kind gets the language icon,
                // including a server-kind node whose server was not found.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = if (box.node.kind == 1) Icons.Default.FolderOpen else Icons.Default.Language,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = hostNodeAccent(box.node.kind, dark),
                    )
                    Text(
                        text = if (box.node.kind == 1) "登记项目" else "登记域名",
                        color = hostNodeAccent(box.node.kind, dark),
                        fontSize = 12.sp,
                    )
                }
                // Both branches use the same test-tag pattern, so a test can find a node's title
                // by its key whatever its kind.
                Text(
                    text = box.node.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("host-node-title-${box.node.key}"),
                    style = titleStyle,
                )
                // A key with no entry gives an empty list, and blank lines are dropped so that no
                // empty Text rows take up space.
                for (line in content[box.node.key].orEmpty().filter { it.isNotBlank() }) {
                    Text(
                        text = line,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = bodyStyle,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The edit button depends only on kind, so it appears even when the serverId did
                // not resolve. The raw serverId is passed to onServer.
                if (box.node.kind == 0) {
                    IconButton(
                        modifier = Modifier.size(48.dp),
                        onClick = { onServer(box.node.serverId) },
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "编辑服务器",
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
                // The toggle appears only when the node has at least one child. A key missing from
                // children counts as having none.
                if (children[box.node.key].orEmpty().isNotEmpty()) {
                    IconButton(
                        modifier = Modifier.size(48.dp),
                        onClick = {
                            overrides.value = overrides.value.toMutableMap().also {
                                // The stored value is the inverse of the current expanded state.
                                // For example, a key in expandedKeys stores false, which asks for
                                // a collapse. A new map is assigned instead of mutating the old
                                // one so that the MutableState registers the change.
                                it[box.node.key] = !expandedKeys.contains(box.node.key)
                            }
                        },
                    ) {
                        // The icon and its description read expandedKeys, not overrides, so they
                        // show the state the caller computed for this composition.
                        Icon(
                            imageVector = if (expandedKeys.contains(box.node.key)) Icons.Default.Remove else Icons.Default.Add,
                            contentDescription = if (expandedKeys.contains(box.node.key)) "收起节点" else "展开节点",
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
        }
    }
}
