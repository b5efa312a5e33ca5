/*
 * Shows a bottom sheet for creating, revoking and exporting MCP access for one host and subject,
 * backed by HostMcpViewModel. Local Compose state holds the form inputs and dialog flags, and is
 * passed to HostMcpPanelSheetContent. The confirmation dialogs here turn that state into vm.create
 * or vm.revoke calls. Every close request goes through hostMcpPanelClose, which ignores it while
 * work is running and asks first while a secret is still shown. Export writes vm.config() to a
 * user-chosen document off the main thread and reports the outcome through a shared busy flag and
 * a message.
 */
package com.syvitra.oa.ai.projects

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** MCP 接入面板：创建接入（写权限开关 + 天数）、撤销接入、导出配置。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HostMcpPanel(
    server: HostServer,
    subject: String,
    onDismiss: () -> Unit,
) {
    val vm: HostMcpViewModel = viewModel()
    val state = vm.state.value
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on server.id and subject, so switching host or subject resets the form to empty text,
    // 30 days and read-only. The unkeyed flags below keep their values across such a switch.
    val textState = remember(server.id, subject) { mutableStateOf("") }
    val daysState = remember(server.id, subject) { mutableIntStateOf(30) }
    val allowWriteState = remember(server.id, subject) { mutableStateOf(false) }
    val confirmCreateState = remember { mutableStateOf(false) }
    val revokeState = remember { mutableStateOf<HostMcpAccess?>(null) }
    val closingState = remember { mutableStateOf(false) }
    // Tracks export I/O, separate from state.busy. Both must be false before the sheet can close
    // or be swiped away.
    val busyState = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }

    // Re-runs whenever server.id or subject changes, so the view model is reopened for the new
    // pair.
    LaunchedEffect(server.id, subject) {
        vm.open(server, subject)
    }

    // onDispose runs when either key changes or the panel leaves composition. It saves the current
    // config, if there is one, before stopping HostMcpPulse.
    DisposableEffect(server.id, subject) {
        onDispose {
            vm.config()?.let(vm::saveConfig)
            HostMcpPulse.stop(context)
        }
    }

    // The callback is rebuilt on each recomposition. rememberLauncherForActivityResult always
    // invokes the latest onResult, so vm and the states it captures stay current.
    val onSaveUriPicked = onSaveUriPicked(vm, scope, busyState, context, messageState)
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
        onResult = onSaveUriPicked,
    )

    val secret = state.secret
    val closeSheet = { hostMcpPanelClose(state, onDismiss, busyState, closingState) }

    // skipPartiallyExpanded leaves only fully expanded and hidden, so the veto in
    // confirmValueChange covers every swipe-down.
    ModalBottomSheet(
        onDismissRequest = closeSheet,
        sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            // 导出中、操作中或密钥仍在显示时不允许划走面板
            confirmValueChange = { it != SheetValue.Hidden || (!state.busy && !readBusy(busyState) && secret == null) },
        ),
    ) {
        // ModalBottomSheet content runs with a ColumnScope receiver, and the returned lambda is
        // invoked with that scope.
        HostMcpPanelSheetContent(
            server, state, subject, textState, onDismiss, busyState, closingState, messageState,
            allowWriteState, daysState, confirmCreateState, vm, context, exportLauncher, revokeState,
        )(this)
    }

    // Text, days and write permission are read at click time, so vm.create gets whatever the user
    // last set, not the values from when the dialog opened.
    if (readConfirmCreate(confirmCreateState)) {
        AlertDialog(
            onDismissRequest = { writeConfirmCreate(confirmCreateState, false) },
            confirmButton = {
                TextButton(
                    onClick = {
                        writeConfirmCreate(confirmCreateState, false)
                        vm.create(readText(textState), readDays(daysState), readAllowWrite(allowWriteState))
                    },
                ) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = { writeConfirmCreate(confirmCreateState, false) }) { Text("取消") } },
            title = { Text("创建接入?") },
            text = {
                Text(
                    "Host #${server.number} · ${server.name}，有效期 ${readDays(daysState)} 天。" +
                        (if (readAllowWrite(allowWriteState)) "允许写操作，可执行任意命令。" else "默认只读，仅允许诊断命令。"),
                )
            },
        )
    }

    // The access is copied into a local before the dialog is built. The confirm handler can then
    // clear revokeState and still pass revoke.id.
    val revoke = readRevoke(revokeState)
    if (revoke != null) {
        AlertDialog(
            onDismissRequest = { writeRevoke(revokeState, null) },
            confirmButton = {
                TextButton(
                    onClick = {
                        writeRevoke(revokeState, null)
                        vm.revoke(revoke.id)
                    },
                ) { Text("撤销") }
            },
            dismissButton = { TextButton(onClick = { writeRevoke(revokeState, null) }) { Text("取消") } },
            title = { Text("撤销接入?") },
            text = { Text("撤销「${revoke.name}」后，使用它的第三方软件将失去接入权限；已有操作记录保留。") },
        )
    }

    // "关闭" dismisses the whole panel through onDismiss. "继续查看" only clears the flag and leaves the
    // sheet open with the secret visible.
    if (readClosing(closingState)) {
        AlertDialog(
            onDismissRequest = { writeClosing(closingState, false) },
            confirmButton = {
                TextButton(
                    onClick = {
                        writeClosing(closingState, false)
                        onDismiss()
                    },
                ) { Text("关闭") }
            },
            dismissButton = { TextButton(onClick = { writeClosing(closingState, false) }) { Text("继续查看") } },
            title = { Text("保留接入访问权?") },
            text = { Text("下面的接入 Token 是访问凭证，关闭后无法再查看；如需继续把这组凭证交给第三方使用，请先保留。") },
        )
    }
}

/**
 * Does nothing while either busy flag is set. Otherwise it asks first if a secret is present, else
 * dismisses at once. Example: busy false, exporting false and secret non-null set closing to true,
 * which shows the dialog above.
 */
internal fun hostMcpPanelClose(state: HostMcpState, onDismiss: () -> Unit, exporting: MutableState<Boolean>, closing: MutableState<Boolean>) {
    if (!state.busy && !readBusy(exporting)) {
        if (state.secret != null) writeClosing(closing, true) else onDismiss()
    }
}

/**
 * These accessors only read or write .value or .intValue on the given state holder.
 */
private fun readText(state: MutableState<String>): String = state.value

private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readDays(state: MutableIntState): Int = state.intValue

private fun writeDays(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readAllowWrite(state: MutableState<Boolean>): Boolean = state.value

private fun writeAllowWrite(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readConfirmCreate(state: MutableState<Boolean>): Boolean = state.value

private fun writeConfirmCreate(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRevoke(state: MutableState<HostMcpAccess?>): HostMcpAccess? = state.value

private fun writeRevoke(state: MutableState<HostMcpAccess?>, value: HostMcpAccess?) {
    state.value = value
}

private fun readClosing(state: MutableState<Boolean>): Boolean = state.value

private fun writeClosing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMessage(state: MutableState<String>): String = state.value

private fun writeMessage(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Handles the document picker result. A null uri (picker cancelled) or a missing config writes
 * nothing and releases the busy flag that the sheet set before launching the picker.
 */
private fun onSaveUriPicked(
    vm: HostMcpViewModel,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    context: Context,
    messageState: MutableState<String>,
): (Uri?) -> Unit = fun(uri) {
    // The config is read when the picker returns, not when it was launched.
    val config = vm.config()
    // If the picker was cancelled or there is no config, only the else branch runs and clears the
    // busy flag.
    if (uri != null && config != null) {
        // Set before the coroutine starts, so closing and swiping stay blocked for the whole
        // write.
        writeBusy(busyState, true)
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // A null stream goes through the elvis to error(), and runCatching reports its
                    // message. use closes the stream whether or not the write succeeds.
                    // toByteArray encodes as UTF-8.
                    context.contentResolver.openOutputStream(uri)?.use { stream ->
                        stream.write(config.toByteArray())
                    } ?: error("无法写入选择的位置。")
                }
            }.onSuccess {
                writeMessage(messageState, "配置已导出。")
            }.onFailure {
                // Falls back to a generic message when the exception has none.
                writeMessage(messageState, it.message ?: "导出失败。")
            }
            // Runs after either outcome, because runCatching turns exceptions into a failed result
            // instead of leaving the coroutine.
            writeBusy(busyState, false)
        }
    } else writeBusy(busyState, false)
}
