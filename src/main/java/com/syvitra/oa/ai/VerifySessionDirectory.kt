/*
 * Fetches the engine's record for a session and checks whether its directory now matches the
 * requested one, then updates sessionDirectory on the main dispatcher. Results are dropped if the
 * session generation or identity changed during the call. When the directory is confirmed, the
 * pending directory and message are cleared and sessions reload. Otherwise the requested directory
 * stays pending with a message.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.verifySessionDirectory(
    gen: Long,
    identity: Settings.AuthSnapshot,
    target: Session,
    conversationDirectory: String
) {
    val result = runCatching { api.engineSession(target.id, identity) }
    // Drop the result if the session or the signed-in identity changed meanwhile.
    if (gen != generation.session || !settings.isCurrent(identity)) return
    result.onSuccess { engine ->
        val confirmed = sessionDirectoryConfirmed(engine, target.id, conversationDirectory)
        withContext(Dispatchers.Main) {
            sessionDirectory = (
                SessionDirectoryState(
                    if (confirmed) "" else conversationDirectory,
                    false,
                    if (confirmed) "" else "目录尚未确认变更，可能正在等待当前会话执行结束。请稍后核对。"
                )
            )
            if (confirmed) {
                notice("会话目录已更新")
                loadSessions()
            }
        }
    }
    result.exceptionOrNull()?.let {
        withContext(Dispatchers.Main) {
            // A failed lookup keeps the requested directory alongside an error message.
            sessionDirectory = SessionDirectoryState(conversationDirectory, false, "目录核对失败，请稍后重试。")
        }
    }
}
