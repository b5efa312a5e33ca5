/*
 * Loads the signed-in user, the prompt-library owners that user may view, and one owner's parsed
 * library, returning the owner id paired with that library.
 */
package com.syvitra.oa.ai

import kotlin.Pair
import kotlin.Triple

import org.json.JSONArray
import org.json.JSONObject

// 刷新：读取当前用户、可查看的库所有者以及目标所有者的提示词库
internal class RefreshResultLoader(private val controller: PromptLibraryController) {
    suspend operator fun invoke(): Triple<JSONObject, JSONArray, Pair<Int, PromptLibrary>> {
        check(controller.current())
        val user = controller.call("GET", "/auth/me").getJSONObject("user")
        // Owners are listed only for the admin role or the prompt_library.view_personal
        // permission; everyone else gets an empty array.
        val owners = if (user.optString("role") == "admin" || user.optJSONObject("permissions")?.optBoolean("prompt_library.view_personal") == true) controller.list("/prompt-library/owners") else JSONArray()
        // A negative owner means none is chosen, so owner -1 with user id 7 loads owner_id=7.
        val target = controller.owner.takeIf { it >= 0 } ?: user.getInt("id")
        return Triple(user, owners, target to PromptLibrary.parse(controller.call("GET", "/prompt-library?owner_id=$target")))
    }
}
