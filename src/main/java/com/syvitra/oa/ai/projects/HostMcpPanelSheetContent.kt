/*
 * Renders the body of a sheet for creating and managing third-party access credentials on one host
 * server. The class keeps no state of its own: every editable value and flag is a caller-owned
 * MutableState, and server data comes from the HostMcpState snapshot. invoke draws a header and
 * status lines first. Only when the snapshot matches this subject and server does it go on to draw
 * the creation form, the one-time secret actions and the credential list. Buttons either set a
 * hoisted flag for a dialog drawn elsewhere (confirmCreateState, revokeState), start the save
 * launcher, or call HostMcpViewModel; their enabled rules key off state.busy, pending keys and
 * state.protectionError.
 */
package com.syvitra.oa.ai.projects

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every constructor parameter is passed in by the caller, and this class only reads and writes
 * them, so form input and flags live wherever the caller remembers them.
 */
internal class HostMcpPanelSheetContent(
    private val server: HostServer,
    private val state: HostMcpState,
    private val subject: String,
    private val nameState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val exportingState: MutableState<Boolean>,
    private val closingState: MutableState<Boolean>,
    private val exportNoticeState: MutableState<String>,
    private val allowWriteState: MutableState<Boolean>,
    private val daysState: MutableIntState,
    private val confirmCreateState: MutableState<Boolean>,
    private val vm: HostMcpViewModel,
    private val context: Context,
    private val save: ManagedActivityResultLauncher<String, Uri?>,
    private val revokeState: MutableState<HostMcpAccess?>
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(sheet: ColumnScope) {
        // The column scrolls vertically and is padded for the navigation bar, so the bottom rows
        // stay reachable above the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("MCP 接入 · Host #${server.number}", Modifier.weight(1f), fontSize = 19.sp)
                // Closing goes through hostMcpPanelClose with both the exporting and closing
                // flags, and the button is disabled while a request or export is running, so the
                // sheet cannot be dismissed partway through one.
                IconButton(
                    onClick = {
                        hostMcpPanelClose(
                            state = state,
                            onDismiss = onDismiss,
                            exporting = exportingState,
                            closing = closingState
                        )
                    },
                    enabled = !state.busy && !exportingState.value
                ) { Icon(Icons.Default.Close, null) }
            }
            Text(server.name, fontSize = 16.sp)
            Text(
                "为第三方软件开通这台服务器的访问能力。默认只读，与网页版权限一致。配置含凭据，不要发到公开聊天或仓库。",
                fontSize = 14.sp
            )

            // One progress bar covers three separate activities: initial loading, a view-model
            // operation, and a file export.
            if (state.loading || state.busy || exportingState.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (state.error.isNotBlank()) Text(
                state.error,
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp
            )
            if (state.notice.isNotBlank()) Text(state.notice, fontSize = 14.sp)
            // The export notice is emptied just before each save launch, so it only ever shows the
            // result of the latest export.
            if (exportNoticeState.value.isNotBlank()) Text(
                exportNoticeState.value,
                fontSize = 14.sp
            )

            // The form and the credential list only belong to the subject and server the state was loaded for.
            if (state.subject != subject || state.server != server.id) return@Column
            // Pending entries are string keys built from the server id, such as "7:create" for
            // server 7, or "7:revoke:<access id>" for a revoke. While the create key is present,
            // every form control is disabled.
            val creating = state.pending.contains("${server.id}:create")
            if (creating) {
                Text(
                    "原创建请求仍受保护，不能重复创建；可在下方查看和撤销已出现的凭据。",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp
                )
            }

            val name = nameState.value
            // A name longer than 60 characters marks the field red. The same limit appears in
            // canCreate, so a 61-character name is both flagged and blocked from creation.
            val nameError = nameState.value.length > 60
            OutlinedTextField(
                value = name,
                onValueChange = { nameState.value = it },
                enabled = !state.busy && !creating,
                label = { Text("接入名称") },
                singleLine = true,
                isError = nameError,
                modifier = Modifier.fillMaxWidth()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("有效期", fontSize = 15.sp)
                Spacer(Modifier.width(8.dp))
                // The menu's open flag is remembered locally rather than hoisted, so it resets
                // whenever this row leaves composition.
                var expanded by remember { mutableStateOf(false) }
                Box {
                    TextButton(
                        onClick = { expanded = true },
                        enabled = !state.busy && !creating
                    ) { Text("${daysState.intValue} 天") }
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        // Choosing an option writes its value into daysState and closes the menu
                        // in the same click.
                        HostMcpDayOptions.forEach { d ->
                            DropdownMenuItem(
                                text = { Text("$d 天") },
                                onClick = { daysState.intValue = d; expanded = false }
                            )
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                Text("允许写操作", fontSize = 15.sp)
                Switch(
                    checked = allowWriteState.value,
                    onCheckedChange = { allowWriteState.value = it },
                    enabled = !state.busy && !creating
                )
            }
            // The warning depends only on the switch value, so it also shows while the switch is
            // disabled.
            if (allowWriteState.value) Text(
                "可写凭据可执行任意命令，不限于只读诊断。仅授予你信任的软件。",
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp
            )
            // Creation needs a name that is non-blank after trimming whitespace and at most 60
            // characters, no running operation, no pending create, no protection error, and no
            // secret on display. For example, a name of three spaces fails isNotBlank. A previous
            // secret must be cleared before another credential can be made.
            val canCreate = nameState.value.isNotBlank() && nameState.value.length <= 60 && !state.busy &&
                !creating && !state.protectionError && state.secret == null
            // The click only raises confirmCreateState; the create request itself is made wherever
            // that flag is observed.
            Button(
                onClick = { confirmCreateState.value = true },
                enabled = canCreate,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
            ) { Text("创建 MCP 接入") }

            // This block appears only while the view model holds a newly created secret.
            state.secret?.let { secret ->
                Text("新凭据只显示一次 · ${secret.access.name}", fontSize = 16.sp)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    OutlinedButton(
                        onClick = { vm.copyConfig(context, server) },
                        enabled = !state.busy && !state.protectionError && !exportingState.value
                    ) { Text("复制配置") }
                    // exportingState is set before launching, which disables the close button and
                    // both export buttons until the caller resets it. "mcp.json" is the file name
                    // suggested to the launcher.
                    OutlinedButton(
                        onClick = {
                            exportNoticeState.value = ""
                            exportingState.value = true
                            save.launch("mcp.json")
                        },
                        enabled = !state.busy && !state.protectionError && !exportingState.value
                    ) { Text("保存 mcp.json + 令牌") }
                    // Clearing has no enabled condition, so it stays usable even while busy or
                    // exporting.
                    OutlinedButton(onClick = { vm.clearSecret() }) { Text("清除显示") }
                }
            }

            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("已有接入凭据", Modifier.weight(1f), fontSize = 17.sp)
                // Refresh is also disabled during loading, so two loads cannot overlap.
                TextButton(onClick = vm::refresh, enabled = !state.busy && !state.loading) {
                    Text("刷新")
                }
            }
            // The empty-list message waits until loading ends, so an in-progress load is not shown
            // as having no credentials.
            if (state.items.isEmpty() && !state.loading) Text(
                "当前未读取到凭据。未知创建不能据此认定未执行。",
                fontSize = 14.sp
            )
            state.items.forEach {
                Column(Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${it.name} · ${if (it.write) "可写" else "只读"}",
                            Modifier.weight(1f),
                            fontSize = 15.sp
                        )
                        // The revoke button appears only when revoked is 0. It is disabled by that
                        // item's own pending revoke key, so other items stay revocable. Clicking
                        // stores the item in revokeState rather than revoking immediately.
                        if (it.revoked == 0L) TextButton(
                            onClick = { revokeState.value = it },
                            enabled = !state.busy && !state.protectionError && !state.pending.contains(
                                "${server.id}:revoke:${it.id}"
                            )
                        ) { Text("撤销") }
                    }
                    // Status is chosen in order: a positive revoked value wins, then an expiry at
                    // or before the current epoch milliseconds counts as expired, and anything
                    // else is valid. For example, an expiry exactly equal to now shows as expired.
                    Text(
                        "${
                            if (it.revoked > 0) "已撤销" else if (it.expires <= System.currentTimeMillis()) "已过期" else "有效"
                        } · 到期 ${quotaTime(it.expires)}", fontSize = 14.sp
                    )
                    // The created and last-used timestamps go through the same quotaTime formatter
                    // as the expiry.
                    Text(
                        "创建 ${quotaTime(it.created)} · 最近使用 ${quotaTime(it.used)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                }
            }
            // SelectionContainer makes the closing note selectable, so it can be copied.
            SelectionContainer {
                Text("第三方软件连接后，仅能在凭据有效期内访问这台服务器。", fontSize = 13.sp)
            }
        }
    }
}
