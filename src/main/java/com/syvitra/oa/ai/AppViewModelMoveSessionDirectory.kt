/*
 * Creates the target directory, records it as the session directory on the main thread, then moves
 * the session there. Results are dropped if the session generation or the signed-in identity
 * changed meanwhile.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AppViewModelMoveSessionDirectory(
    private val gen: Long, private val viewModel: AppViewModel,
    private val identity: Settings.AuthSnapshot, private val path: String,
    private val session: Session,
) {
    suspend fun run() {
        val v = viewModel; val s = path
        val result = runCatching {
            // The mkdir reply must echo exactly the requested path, or the move is aborted before
            // anything changes.
            if (v.api.mkdir(s).optString("path") != s) {
                error("目标员工目录尚未确认创建，请稍后重试")
            }
            // Set before moveSession runs, so state already points at the new path if the move
            // then fails.
            withContext(Dispatchers.Main) { v.sessionDirectory = SessionDirectoryState(s, true) }
            v.api.moveSession(session.id, s)
        }
        // This stale check covers success and failure alike.
        if (gen != v.generation.session || !v.settings.isCurrent(identity)) return
        if (result.isSuccess) { v.verifySessionDirectory(s) }
        result.exceptionOrNull()?.let {
            val error = it.message ?: "目录尚未确认变更，可能正在等待当前会话执行结束。请稍后核对。"
            withContext(Dispatchers.Main) { v.moveSessionDirectoryErrorBlock(it, s, error) }
        }
    }
}
