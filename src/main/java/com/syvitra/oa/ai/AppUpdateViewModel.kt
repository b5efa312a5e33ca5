/*
 * Checks for app updates, downloads the installer package and hands it to the system installer,
 * all through one observable AppUpdateState. setForeground starts a 15-second polling loop while
 * the app is visible and cancels it in the background. check throttles automatic attempts, runs
 * the injected fetch on the IO dispatcher and merges the release into the state. download streams
 * progress into the same state and stores the finished file for install. AppUpdateDialog renders
 * that state and routes its buttons back to check, download, install and dismiss.
 */
package com.syvitra.oa.ai

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 应用版本检查及安装包下载状态模型 */ class AppUpdateViewModel @JvmOverloads constructor(
    app: Application,
    private val fetch: () -> ReleaseInfo = Updater::fetch,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) : AndroidViewModel(app) {
    /**
     * Every change replaces the whole value with a copy, so the dialog recomposes on each update.
     */
    val state: MutableState<AppUpdateState> = mutableStateOf(AppUpdateState())
    /**
     * Version code the user closed. A non-mandatory release with this code stays hidden on
     * automatic checks.
     */
    private var dismissedVersion: Int? = null
    /**
     * Both timestamps come from clock, which is elapsed realtime by default, and feed the
     * throttles in check.
     */
    private var lastSuccess: Long? = null
    private var lastAttempt: Long? = null
    private var periodic: Job? = null
    private var foreground = false
    /**
     * Set when a manual request arrives during a running check, so that check still reports its
     * result as manual.
     */
    private var manualPending = false
    /**
     * Records a network restore that came in mid-check. It is replayed once, after the current
     * fetch ends.
     */
    private var pendingRecovery = false
    /**
     * True after a failed fetch. It lifts the 60-second success throttle so the next automatic
     * check retries.
     */
    private var failed = false

    /**
     * A repeated true call counts as a plain automatic check, not an entry check, so it still
     * obeys the 60-second rule. The loop calls check() with every flag false, so each tick is
     * subject to both throttles.
     */
    fun setForeground(value: Boolean) {
        val changed = foreground != value
        foreground = value
        if (!value) {
            periodic?.cancel()
            periodic = null
            return
        }
        check(entry = changed)
        // Prevents a second loop when setForeground(true) is called again while one is already
        // running.
        if (periodic?.isActive != true) {
            periodic = viewModelScope.launch {
                while (isActive) {
                    delay(15_000)
                    check()
                }
            }
        }
    }

    /**
     * Recovery checks bypass both throttles, but they are dropped while the app is in the
     * background.
     */
    fun onNetworkRestored() {
        if (!foreground) return
        check(recovered = true)
    }

    /**
     * Nothing runs during a download. A call made while a check is in flight starts no second
     * fetch: a recovery is remembered, and a manual call opens the dialog.
     */
    fun check(manual: Boolean = false, entry: Boolean = false, recovered: Boolean = false) {
        if (state.value.downloading) return
        if (state.value.checking) {
            pendingRecovery = pendingRecovery || recovered
            if (manual) {
                manualPending = true
                state.value = state.value.copy(show = true)
            }
            return
        }
        val now = clock()
        // 自动检查节流：15 秒内不重复尝试；上次成功后 60 秒内不重复检查
        if (!manual && !recovered && lastAttempt != null && now - lastAttempt!! in 0..14_999) return
        // Entry checks and retries after a failure skip only this rule. They are still held by the
        // 15-second rule above.
        if (!manual && !recovered && !entry && !failed && lastSuccess != null && now - lastSuccess!! in 0..59_999) return
        manualPending = manual
        // This is set before the fetch, so failed attempts also start the 15-second window.
        lastAttempt = now
        state.value = state.value.copy(
            checking = true,
            show = state.value.show || manual,
            error = "",
            notice = "",
        )
        // runCatching turns any exception from fetch into onFailure. The state is then written
        // back on viewModelScope, not on IO.
        viewModelScope.launch {
            withContext(Dispatchers.IO) { runCatching { fetch() } }
                .onSuccess { release ->
                    lastSuccess = clock()
                    failed = false
                    val manualResult = manualPending
                    manualPending = false
                    // A file already downloaded is kept only when version code, hash and URL all
                    // match. Any difference drops it, so a stale package is never offered.
                    val sameUpdate = state.value.info?.let { existing ->
                        existing.versionCode == release.versionCode &&
                            existing.sha256 == release.sha256 &&
                            existing.url == release.url
                    } == true
                    val preservedFile = if (sameUpdate) state.value.file else null
                    val preservedProgress = if (sameUpdate) state.value.progress else 0
                    // Example: with dismissedVersion 42 and the dialog hidden, an automatic check
                    // returning non-mandatory 42 gives false, while 43 gives true. A result that
                    // is not newer keeps the dialog open only for a manual check.
                    val showUpdate = if (!release.newer) {
                        manualResult && state.value.show
                    } else {
                        state.value.show || manualResult || release.mandatory ||
                            dismissedVersion != release.versionCode
                    }
                    // info is cleared when the release is not newer, which also hides the download
                    // button.
                    state.value = state.value.copy(
                        checking = false,
                        info = release.takeIf { it.newer },
                        show = showUpdate,
                        progress = preservedProgress,
                        file = preservedFile,
                        error = "",
                        notice = if (!release.newer && manualResult) "已是最新版本 1.39.0" else "",
                    )
                }
                .onFailure {
                    // The error text is shown only if the dialog is visible. Background failures
                    // just set failed.
                    failed = true
                    state.value = state.value.copy(
                        checking = false,
                        error = (it.message ?: "检查更新暂未成功，网络恢复后会自动重试")
                            .takeIf { state.value.show } ?: "",
                    )
                }
            // Runs after success or failure. It replays at most one recovery check, and only if
            // the app is still in the foreground.
            if (pendingRecovery) {
                pendingRecovery = false
                if (foreground) check(recovered = true)
            }
        }
    }

    /**
     * Mandatory updates and active downloads cannot be closed. With no info, dismissedVersion
     * becomes null and matches no release.
     */
    fun dismiss() {
        if (state.value.info?.mandatory == true || state.value.downloading) return
        dismissedVersion = state.value.info?.versionCode
        state.value = state.value.copy(show = false)
    }

    /**
     * Requires a release in info. Repeated calls are ignored while a download is running.
     */
    fun download() {
        val release = state.value.info ?: return
        if (state.value.downloading) return
        state.value = state.value.copy(downloading = true, progress = 0, error = "")
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    // Each progress callback posts to viewModelScope. It is applied only while the
                    // same release is still downloading, so late callbacks cannot overwrite the
                    // final state. Example: done 3_500_000 of total 7_000_000 gives 50. A total
                    // that is not positive shows 0.
                    Updater.download(release) { done, total ->
                        viewModelScope.launch {
                            if (state.value.downloading && state.value.info == release) {
                                state.value =
                                    state.value.copy(
                                        progress =
                                            if (total > 0) {
                                                ((done * 100) / total).toInt().coerceIn(0, 100)
                                            } else {
                                                0
                                            },
                                    )
                            }
                        }
                    }
                }
            }
                .onSuccess {
                    // If a check replaced info during the download, the file is discarded and only
                    // the downloading flag is cleared.
                    state.value = if (state.value.info == release) {
                        state.value.copy(
                            downloading = false,
                            progress = 100,
                            file = it,
                            show = true,
                        )
                    } else {
                        state.value.copy(downloading = false)
                    }
                }
                .onFailure {
                    // Progress is left where it stopped. Calling download again resets it to 0.
                    state.value =
                        state.value.copy(
                            downloading = false,
                            error = it.message ?: "安装包下载或核验失败",
                        )
                }
        }
    }

    /**
     * Without permission to install unknown apps, this opens that settings page for this package
     * and shows a notice. The user must tap install again after returning.
     */
    fun install(context: Context) {
        val file = state.value.file ?: return
        if (!context.packageManager.canRequestPackageInstalls()) {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
                .onSuccess { state.value = state.value.copy(notice = "请允许光算工作台安装应用，返回后再次点击安装") }
                .onFailure { state.value = state.value.copy(error = "无法打开系统安装权限设置") }
            return
        }
        // A failure to launch the installer becomes an error message rather than a crash.
        runCatching { context.startActivity(Updater.installIntent(context, file)) }
            .onFailure { state.value = state.value.copy(error = "无法打开系统安装确认，请核对安装权限") }
    }
}

/** Compose 更新弹窗：检查、下载并安装新版本。 */
@Composable
fun AppUpdateDialog(model: AppUpdateViewModel) {
    val state by model.state
    val context = LocalContext.current
    // Nothing is drawn while show is false, but state updates continue in the view model.
    if (!state.show) return
    AlertDialog(
        onDismissRequest = { model.dismiss() },
        title = {
            Text(state.info?.let { "发现新版本 ${it.versionName}" } ?: "检查应用更新")
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("当前版本 1.39.0")
                if (state.checking) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                state.info?.notes?.takeIf { it.isNotBlank() }?.let { Text(it) }
                if (state.downloading) Text("正在下载 ${state.progress}%")
                if (state.notice.isNotBlank()) Text(state.notice)
                if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            when {
                // Button priority: a ready file offers install, a newer release offers download,
                // and an idle state offers a manual recheck. A check with no ready file and no
                // newer release shows no confirm button. The dismiss button is hidden for
                // mandatory updates.
                state.file != null -> TextButton(
                    onClick = { model.install(context) },
                ) { Text("安装包已就绪") }
                state.info?.newer == true -> TextButton(
                    onClick = { model.download() },
                    enabled = !state.downloading,
                ) { Text(if (state.downloading) "正在下载…" else "下载并安装") }
                !state.checking -> TextButton(
                    onClick = { model.check(true) },
                ) { Text("重新检查") }
            }
        },
        dismissButton = {
            if (state.info?.mandatory != true) TextButton(
                onClick = { model.dismiss() },
                enabled = !state.downloading,
            ) { Text(if (state.info?.newer == true) "稍后" else "关闭") }
        },
    )
}
