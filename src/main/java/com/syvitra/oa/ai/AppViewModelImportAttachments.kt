/*
 * Imports the selected URIs as attachments one at a time. Each URI is read on the IO dispatcher
 * and passed to the view model only while the session generation and auth snapshot still match.
 * Failures are collected into a final notice and error, and the per-generation read counter is
 * always decremented at the end.
 */
package com.syvitra.oa.ai

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

internal class AppViewModelImportAttachments(private val selected: List<Uri>, private val appViewModel: AppViewModel, private val gen: Long, private val settingsSnapshot: Settings.AuthSnapshot, private val read: (Uri) -> PendingAttachment?) {

    suspend operator fun invoke() {
        var added = 0
        val failures = mutableListOf<String>()
        try {
            for ((index, uri) in selected.withIndex()) {
                // Stop as soon as the session or the signed-in identity has changed
                if (appViewModel.generation.session == gen && appViewModel.settings.isCurrent(settingsSnapshot)) {
                    appViewModel.state.value = appViewModel.state.value.copy(notice = "正在读取附件 ${index + 1} / ${selected.size}")
                } else break
                // These are declared outside the try so the finally block can still see a file
                // that was read but never added.
                var pending: PendingAttachment? = null
                var accepted = false
                try {
                    // runInterruptible lets cancellation interrupt a blocking read instead of
                    // waiting for it to finish.
                    runInterruptible(Dispatchers.IO) { pending = read(uri) }
                    if (appViewModel.generation.session == gen && appViewModel.settings.isCurrent(settingsSnapshot)) {
                        pending?.let { pendingFile ->
                            val countBefore = appViewModel.state.value.attachments.size
                            appViewModel.addAttachment(pendingFile)
                            // addAttachment returns nothing, so acceptance is judged by the count
                            // growing by exactly one: 3 before and 4 after means added. Otherwise
                            // the state error, or a default text, is recorded as a failure.
                            accepted = appViewModel.state.value.attachments.size == countBefore + 1
                            if (accepted) added += 1 else failures += appViewModel.state.value.error.ifBlank { "附件无法加入" }
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is never counted as a read failure.
                    throw e
                } catch (e: Exception) {
                    failures += e.message ?: "无法读取附件"
                } finally {
                    // Remove the local copy of an attachment that was not added
                    if (!accepted) pending?.localFile?.let { file ->
                        withContext(NonCancellable + Dispatchers.IO) { appViewModel.deleteImportedAttachment(file) }
                    }
                }
            }
            if (appViewModel.generation.session == gen && appViewModel.settings.isCurrent(settingsSnapshot)) {
                val message = if (failures.isEmpty()) "附件读取完成 · 已加入 $added 个" else "已加入 $added 个附件，${failures.size} 个未加入"
                // Repeated failure messages are merged before joining.
                appViewModel.state.value = appViewModel.state.value.copy(notice = message, error = failures.distinct().joinToString("；"))
            }
        } finally {
            // A missing entry defaults to 1, so the count ends at 0 and the generation is removed
            // from the map.
            appViewModel.attachmentReads[gen] = (appViewModel.attachmentReads[gen] ?: 1) - 1
            if (appViewModel.attachmentReads[gen] == 0) appViewModel.attachmentReads.remove(gen)
        }
    }
}
