/*
 * Lists the users a prompt library can be transferred to, after checking that the controller is
 * still current.
 */
package com.syvitra.oa.ai

import org.json.JSONArray

// 读取可转移的目标用户
internal class TransferTargetsLoader(private val controller: PromptLibraryController) {
    suspend operator fun invoke(): JSONArray {
        check(controller.current())
        return controller.list("/prompt-library/transfer-targets")
    }
}
