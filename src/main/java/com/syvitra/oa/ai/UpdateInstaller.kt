package com.syvitra.oa.ai

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads the release the AI workbench offered and hands it to the system installer. The
 * manifest is read again, so the package is checked (size, SHA-256, package, version, signature)
 * by Updater against the release that still stands at that address.
 */
object UpdateInstaller {
    const val INSTALL_LAUNCHED_NOTICE = "已打开系统安装确认，请按提示完成更新"

    suspend fun downloadAndInstall(
        context: Context,
        apkUrl: String,
        sha256: String?,
        onPercent: (Int) -> Unit,
    ): Result<File> = runCatching {
        val file = coroutineScope {
            val caller = this
            withContext(Dispatchers.IO) {
                val info = Updater.fetch()
                // The offered release must still be the one the manifest names.
                if (info.apkUrl != apkUrl || !info.sha256.equals(sha256, ignoreCase = true)) {
                    throw OaException(0, "update_changed", "发布信息已变化，请重新检查更新")
                }
                Updater.download(info) { done, total ->
                    val percent = if (total > 0L) ((done * 100) / total).toInt().coerceIn(0, 100) else 0
                    caller.launch { onPercent(percent) }
                }
            }
        }
        // Without install permission the settings screen opens; the caller asks for another tap.
        val intent = if (context.packageManager.canRequestPackageInstalls()) {
            Updater.installIntent(context, file)
        } else {
            Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        file
    }
}
