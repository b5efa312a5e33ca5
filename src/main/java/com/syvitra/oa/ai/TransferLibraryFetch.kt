/*
 * Fetches and parses the target owner's prompt library, failing with IllegalStateException if the
 * controller is no longer current.
 */
package com.syvitra.oa.ai

// 拉取转移目标用户的提示词库
internal class TransferLibraryFetch(private val controller: PromptLibraryController, private val target: Int) {
    suspend operator fun invoke(): PromptLibrary {
        check(controller.current())
        return PromptLibrary.parse(controller.call("GET", "/prompt-library?owner_id=$target"))
    }
}
