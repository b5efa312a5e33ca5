package com.syvitra.oa.ai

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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Compose 更新弹窗：检查、下载并安装新版本。 */
@Composable
fun AppUpdateDialog(model: AppUpdateViewModel) {
    val state by model.state
    val context = LocalContext.current
    // The state is read before this return, so the dialog appears again once show becomes true.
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
                // Blank release notes are skipped, not shown as an empty line.
                state.info?.notes?.takeIf { it.isNotBlank() }?.let { Text(it) }
                if (state.downloading) Text("正在下载 ${state.progress}%")
                if (state.notice.isNotBlank()) Text(state.notice)
                if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            when {
                // Branch order matters: a downloaded file takes priority over offering another
                // download, even while the info still reports a newer version.
                state.file != null -> TextButton(
                    onClick = { model.install(context) },
                ) { Text("安装包已就绪") }
                // Comparing with true also covers null info, which counts as not newer.
                state.info?.newer == true -> TextButton(
                    onClick = { model.download() },
                    enabled = !state.downloading,
                ) { Text(if (state.downloading) "正在下载…" else "下载并安装") }
                // While a check is running and no newer version is known, no branch matches, so
                // the dialog shows no confirm button.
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
