@file:JvmName("UploadProgressBodyKt")

package com.syvitra.oa.ai

import java.util.Locale

fun uploadProgressLabel(sent: Long, total: Long): String {
    if (total >= 0 && sent >= total) return "上传完成，等待 OA 确认；请勿重复发送"
    return if (total > 0) {
        // Capped at 99 so only the completion message means done; 999 of 1000 bytes shows 99%.
        val percent = (sent * 100 / total).coerceIn(0, 99)
        "正在上传附件 $percent%（${formatMiB(sent)} / ${formatMiB(total)}）"
    } else {
        "正在上传附件（已传 ${formatMiB(sent)}）"
    }
}

private fun formatMiB(bytes: Long): String =
    String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0 * 1024.0))
