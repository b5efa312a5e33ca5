/*
 * A Compose dialog reads two stored notification flags once, keeps them in local state, and writes
 * each toggle straight back through NativeNotifications or RunProgressService. The progress switch
 * shows the AND of both flags, so switching the master off hides the progress preference without
 * erasing it. Sound and vibration are left to the system settings screen, which the dialog only
 * opens.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 通知设置：总开关 + 后台实时进度，以及系统通知渠道（声音/震动）入口。
@Composable
fun NotificationsSettingsDialog(onLogout: (() -> Unit)? = null, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // remember reads the stored value only when the dialog first composes, so a change made
    // elsewhere while it is open is not picked up.
    var notificationsEnabled by remember { mutableStateOf(NativeNotifications.isNotificationsEnabled(ctx)) }
    var runProgress by remember { mutableStateOf(RunProgressService.isEnabled(ctx)) }
    // Both the close button and a tap outside call onClose; when onLogout is null, the let yields
    // null and no logout button is shown.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text("关闭") } },
        dismissButton = onLogout?.let { { TextButton(it) { Text("退出登录") } } },
        title = { Text("通知") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("启用通知", fontSize = 14.sp)
                    Switch(notificationsEnabled, {
                        notificationsEnabled = it
                        // Local state is set first so the switch redraws, then the new value is
                        // persisted.
                        NativeNotifications.setNotificationsEnabled(ctx, it)
                    })
                }
                // Example: runProgress true and master false shows unchecked and disabled; turning
                // master back on shows checked again, with no write to RunProgressService.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    // weight(1f) gives the text column the leftover width, so the long description
                    // wraps instead of pushing the switch off the row.
                    Column(Modifier.weight(1f)) {
                        Text("后台实时进度", fontSize = 14.sp)
                        Text("离开 App 时在通知栏显示「Claude 正在生成 · N 字」；任务结束、回到 App 或 30 分钟后自动停止，无声音。", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // 总开关关闭时，进度开关显示为关且不可操作
                    Switch(
                        checked = runProgress && notificationsEnabled,
                        onCheckedChange = {
                            runProgress = it
                            RunProgressService.setEnabled(ctx, it)
                        },
                        enabled = notificationsEnabled,
                    )
                }
                TextButton({ NativeNotifications.openSystemNotificationSettings(ctx) }) { Text("系统通知设置（声音/震动）") }
                Text("声音与振动由系统通知渠道控制；手机静音或勿扰时可能听不到。", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
    )
}
