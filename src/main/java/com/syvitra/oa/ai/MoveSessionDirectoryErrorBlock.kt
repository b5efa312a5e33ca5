/*
 * Records a failed session directory move. The path is dropped and the given message is shown only
 * on a definite rejection. Otherwise the path stays pending with an unconfirmed notice.
 */
package com.syvitra.oa.ai

internal fun AppViewModel.moveSessionDirectoryErrorBlock(e: Throwable, path: String, message: String) {
// Status 404 counts as rejected. A 408, a 500 or a non-OaException does not.
val definitivelyRejected = (e as? OaException)?.status?.let { it in 400..499 && it != 408 } == true
sessionDirectory = SessionDirectoryState(
                pending = if (definitivelyRejected) "" else path,
                busy = false,
                error = if (definitivelyRejected) {
                    message
                } else {
                    "目录尚未确认变更，可能正在等待当前会话执行结束。请稍后核对。"
                }
            )
}
