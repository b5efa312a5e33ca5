package com.syvitra.oa.ai

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var settings: Settings
    private lateinit var state: MutableState<AppState>
    lateinit var api: Api
    private var externalUpdateCoordinator = false
    lateinit var rawMessages: List<JSONObject>
    var historyPreviewJob: Job? = null
    lateinit var receiptCache: MutableMap<String, List<SendReceipt>>
    lateinit var readRecovery: ReadRecoveryScheduler
    lateinit var generation: SessionSync.Generation
    private var lastHumanActivityAt = 0L
    var expandedHistory = false
    var messageCursor: String? = null
    var signingOut = false
    var notificationTarget: Pair<Int, String>? = null
    private var lastUpdateCheckAt = 0L

    fun checkUpdate(silent: Boolean) {
        if (silent && externalUpdateCoordinator) return
        if (state.value.checkingUpdate || state.value.downloading) return
        // Silent checks run at most once per 30 minutes (30 × 60 × 1000 = 1,800,000 ms). Manual
        // checks skip this limit, and the time is stamped before the request, so a failed check
        // still counts.
        if (silent && System.currentTimeMillis() - lastUpdateCheckAt < 30 * 60 * 1000) return
        lastUpdateCheckAt = System.currentTimeMillis()
        // Set before launching so a second call arriving before the coroutine starts is rejected
        // by the guard above.
        state.value = state.value.copy(checkingUpdate = true)
        val base = settings.baseUrl
        viewModelScope.launch {
            // A manual check clears the old error. A silent one leaves it in place.
            updateState { it.copy(checkingUpdate = true, error = if (silent) it.error else "") }
            runCatching {
                withContext(Dispatchers.IO) { loadReleaseInfo() }
            }
                .onSuccess { info ->
                    // Drop the result if the server was switched meanwhile.
                    if (base != settings.baseUrl) return@onSuccess
                    if (!info.newer) {
                        updateState { it.copy(checkingUpdate = false,
                            notice = if (silent) it.notice else "已是最新版本 1.39.0") }
                    } else {
                        updateState {
                            it.copy(
                                checkingUpdate = false,
                                update = info,
                                updateDialogVisible = true,
                                pendingInstall = null,
                                notice = "发现新版本 ${info.versionName}"
                            )
                        }
                    }
                }
                .onFailure { error ->
                    if (base != settings.baseUrl) return@onFailure
                    updateState { it.copy(
                        checkingUpdate = false,
                        error = if (silent) it.error else error.message ?: "检查更新失败"
                    ) }
                }
        }
    }


    fun installUpdate(file: File) {
        state.value = state.value.copy(
                updateDialogVisible = true,
                pendingInstall = file
            )

    }

    fun applyUpdate(context: Context) {
        val file = state.value.pendingInstall ?: return
        // Without install permission, open the system settings screen and stop. pendingInstall is
        // kept so the user can tap install again after returning.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val intent = Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val opened = runCatching {
                context.startActivity(intent)
            }.isSuccess
            state.value = if (opened) {
                state.value.copy(
                    notice = "请允许云帆助手安装应用，然后返回再次点击安装"
                )
            } else {
                state.value.copy(
                    error = "无法打开安装权限设置"
                )
            }
            return
        }
        runCatching {
            context.startActivity(Updater.installIntent(context, file))
        }.onFailure {
            state.value = state.value.copy(
                error = "无法拉起安装界面，请在系统设置里允许安装未知来源应用"
            )
        }
    }

    fun dismissUpdate() {
        val update = state.value.update
        // A mandatory update cannot be dismissed, so the dialog stays open.
        if (update?.mandatory == true) return
        state.value = state.value.copy(
            updateDialogVisible = false,
            pendingInstall = null
        )
    }

    private fun finishLogoutUi() {
        stopPolling()
        readRecovery.clear()
        historyPreviewJob?.cancel()
        generation.bumpAccount()
        rawMessages = emptyList()
        messageCursor = null
        expandedHistory = false
        NativeNotifications.clear(getApplication())
        notificationTarget = null
        receiptCache.clear()
        state.value = AppState(
            baseUrl = settings.baseUrl
        )
    }

    fun logout() {
        if (signingOut) return
        // Only AI connections wait for the revoke before clearing the UI. Other connections reset
        // the UI at once and send the logout in the background, ignoring its result.
        val waitForDirectRevoke = DirectConnections.isAI(settings.baseUrl)
        // Read before any reset so completeAccountLogout receives the generation of the account
        // being signed out.
        val accountGeneration = generation.account
        stopPolling()
        // Prepared before finishLogoutUi resets the session state.
        val payload = api.prepareLogout()
        if (!waitForDirectRevoke) {
            finishLogoutUi()
            viewModelScope.launch(Dispatchers.IO) {
                performLogout(payload)
            }
            return
        }
        // Blocks re-entry while the revoke is in flight.
        signingOut = true
        state.value = state.value.copy(
            error = "",
            loggingOut = true
        )
        viewModelScope.launch(Dispatchers.IO) {
            completeAccountLogout(payload, this@AppViewModel, accountGeneration)
        }
    }
    fun recordHumanActivity() {
        if (!state.value.loggedIn || !DirectConnections.isAI(settings.baseUrl)) return
        val now = SystemClock.elapsedRealtime()
        // Rate-limited to once per 60 s on the monotonic clock. Zero means no activity has been
        // recorded yet.
        if (lastHumanActivityAt != 0L && now - lastHumanActivityAt < 60_000L) return
        lastHumanActivityAt = now
        val snapshot = settings.snapshot()
        viewModelScope.launch(Dispatchers.IO) {
            // Failures are ignored.
            runCatching { api.rememberDevice(snapshot) }
        }
    }
    fun selectDirectory(path: String) {
        val current = state.value
        val instance = current.instance ?: return
        if (path.isBlank()) return
        // Only the instance workspace or a listed employee workspace may be selected. Reselecting
        // the current path writes nothing.
        val allowed = path == current.workspace ||
            current.employeeWorkspaces.any { it.path == path }
        if (!allowed || current.selectedDirectory == path) return
        settings.setEntryDirectory(instance.id, path)
        state.value = current.copy(selectedDirectory = path)
    }
}
