/*
 * Passes a label built from the sent and total byte counts to updateSendDetail, along with the
 * generation and identity.
 */
package com.syvitra.oa.ai

/**
 * 上传进度回报：把已发送/总字节数格式化后写入发送记录的详情。
 */
internal suspend fun AppViewModel.reportUploadProgress(
    requestId: String,
    gen: Long,
    identity: Settings.AuthSnapshot,
    sent: Long,
    total: Long,
) {
    updateSendDetail(requestId, gen, identity, uploadProgressLabel(sent, total))
}
