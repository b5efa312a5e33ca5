/*
 * Picks what the app shows from the view model's state: the login screen while logged out,
 * otherwise a navigation host with workbench, chat and notes routes. Every screen reads the same
 * state snapshot s and calls back into vm; only the chat route also gets the interaction view
 * model. Side effects run in LaunchedEffect blocks keyed on state fields: one startup pass redeems
 * a pending scan ticket and may start an update check, one enables notifications after login, and
 * two navigate to chat. The update dialog is drawn here only when no external update handler is
 * passed in.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.io.File

/**
 * App 入口：未登录显示原生登录页，登录后进入主 App 导航。
 *
 * [onOpenProjects]：项目浮层的回调，传给登录页、工作台、对话页。
 * [onCheckAppUpdate]：由外部处理检查更新；为 null 时由本页启动检查并显示更新弹窗。
 */
@Composable
fun AppRoot(
    vm: AppViewModel,
    onOpenFile: (File) -> Unit,
    onOpenProjects: (() -> Unit)? = null,
    onCheckAppUpdate: (() -> Unit)? = null,
) {
    // 状态委托自 vm.state。
    val s by vm.state
    val context = LocalContext.current
    // MainActivity 桥：扫码登录的 ticket 经此交还，由 LaunchedEffect 交给 VM。
    val activity = context as? MainActivity
    // AI 交互 ViewModel：传给 ChatScreen。
    val interactionVm: InteractionViewModel = viewModel()

    // App 冷启动：消费扫码 ticket(若有)走 loginWithTicket 兑换；外部未接管时启动更新检查。
    LaunchedEffect(Unit) {
        if (activity != null) {
            // A null ticket skips login. The Unit key makes this run once for as long as AppRoot
            // stays in composition.
            activity.consumePendingTicket()?.let { ticket -> vm.loginWithTicket(ticket) }
        }
        if (onCheckAppUpdate == null) {
            // Only this startup call passes true; the workbench's manual check passes false.
            vm.checkUpdate(true)
        }
    }

    // 全局更新详情弹窗（App 内更新）："下载并安装"或已下载后"安装"。
    if (onCheckAppUpdate == null && s.showUpdateDialog) {
        // update may be null, in which case the title and notes fall back to empty text.
        val upd = s.update
        AlertDialog(
            onDismissRequest = { vm.dismissUpdate() },
            confirmButton = {
                TextButton(
                    onClick = {
                        // 已下载完成则安装，否则开始下载。
                        if (s.pendingInstall != null) vm.applyUpdate(context) else vm.downloadUpdate()
                    },
                    enabled = !s.downloading,
                ) { Text(if (s.downloading) "正在下载…" else if (s.pendingInstall != null) "安装" else "下载并安装", fontSize = 15.sp) }
            },
            dismissButton = {
                // 强制更新：隐藏"稍后"。
                if (upd?.mandatory != true) {
                    // A null update counts as not mandatory, so "稍后" still shows when no update
                    // info is loaded.
                    TextButton(onClick = { vm.dismissUpdate() }, enabled = !s.downloading) { Text("稍后") }
                }
            },
            title = { Text("发现新版本 ${upd?.versionName ?: ""}", fontSize = 16.sp) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (!upd?.notes.isNullOrBlank()) Text(upd?.notes ?: "", fontSize = 15.sp)
                    Text(
                        "当前版本 1.39.0",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                    )
                    // downloadProgress is shown as a raw percentage, and only while downloading is
                    // true.
                    if (s.downloading) {
                        Text(
                            "正在下载 ${s.downloadProgress}%",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 15.sp,
                        )
                    }
                    // notice and error come from the shared state, so messages from other flows
                    // can also appear in this dialog.
                    if (s.notice.isNotBlank()) Text(s.notice, fontSize = 15.sp)
                    if (s.error.isNotBlank()) {
                        Text(s.error, color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
                    }
                }
            },
        )
    }

    // Because of the early return below, nothing after this point is composed while logged out,
    // including the notification effect and the NavHost.
    if (!s.loggedIn) {
        LoginScreen(
            s,
            vm::login,
            vm::setBaseUrl,
            { (context as? MainActivity)?.openUnifiedLogin() },
            onOpenProjects,
            { vm.startWeComLogin(context) },
        )
        return
    }

    // 登入后（及切换账号时）向 MainActivity 申请启用通知。
    LaunchedEffect(s.loggedIn, s.userName) {
        // A null activity skips this; the effect runs again whenever loggedIn or userName changes.
        activity?.enableNotifications(true)
    }

    val nav = rememberNavController()
    // Settings is rebuilt on every recomposition. Its key scopes the saved flag below, so a new
    // key starts again with false.
    val settingsKey = Settings(context).snapshot().key
    // 已有会话时自动进入对话页一次：按设置 key 记忆，避免反复在 backstack 推 chat。
    val autoRestoredForKey = rememberSaveable(settingsKey) { mutableStateOf(false) }
    LaunchedEffect(s.session?.id, settingsKey) {
        // For example, when a session appears at startup the flag is false, so the code navigates
        // once and sets it to true. A later session id under the same key reruns the effect but
        // does not navigate again.
        if (!autoRestoredForKey.value && s.session != null) {
            autoRestoredForKey.value = true
            nav.navigate("chat") { launchSingleTop = true }
        }
    }
    // 请求打开的会话即当前会话时跳 chat；consumeChatNavigation 清除请求，避免重复跳转。
    LaunchedEffect(s.openChatSession) {
        // A request for a session other than the current one is not consumed. It is checked again
        // only when openChatSession changes.
        if (s.openChatSession != null && s.openChatSession == s.session?.id) {
            nav.navigate("chat") { launchSingleTop = true }
            vm.consumeChatNavigation()
        }
    }

    // 工作台为起始页。
    NavHost(nav, startDestination = "workbench") {
        composable("workbench") {
            // 进入工作台 → 标记对话页不可见。
            LaunchedEffect(Unit) { vm.setChatVisible(false) }
            WorkbenchScreen(
                s, vm,
                onCheckAppUpdate = { if (onCheckAppUpdate != null) onCheckAppUpdate() else vm.checkUpdate(false) },
                onContinueChat = { if (vm.state.value.session != null) nav.navigate("chat") { launchSingleTop = true } },
                onOpenNotes = { nav.navigate("notes") },
                onOpenProjects = onOpenProjects,
            )
        }
        composable("chat") {
            // 进入对话页 → 标记对话页可见。
            LaunchedEffect(Unit) { vm.setChatVisible(true) }
            ChatScreen(
                s, vm, interactionVm,
                back = { nav.popBackStack("workbench", inclusive = false) },
                onOpenFile = onOpenFile,
                onOpenProjects = onOpenProjects,
            )
        }
        composable("notes") {
            // 清除对话页可见标记。
            LaunchedEffect(Unit) { vm.setChatVisible(false) }
            // 有项目浮层入口时底部留出 72dp 空位。
            Box(Modifier.padding(bottom = if (onOpenProjects != null) 72.dp else 0.dp)) {
                // A plain pop returns to whichever route opened notes.
                NotesScreen(onBack = { nav.popBackStack() })
            }
        }
    }
}
