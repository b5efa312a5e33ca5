/*
 * Treats a session JSON object as automatic when its metadata flags automation or its title
 * matches one of several fixed bracketed or prefixed patterns.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

internal fun isAutomaticSession(o: JSONObject): Boolean {
    val metadata = o.optJSONObject("metadata")
    // Only a Boolean true counts for syvitra_automation; automation must be a non-blank String.
    if (metadata?.opt("syvitra_automation") == true ||
        (metadata?.opt("automation") as? String).orEmpty().isNotBlank()) return true
    val title = o.optString("title")
    return Regex("^\\[内部\\] gs-image-repair (生成原创示意|生成能力自测)$").matches(title) ||
        Regex("^\\[演练\\] gs-autopublish rehearsal-\\d{8}-\\d{6}$").matches(title) ||
        Regex("^\\[演练\\] 图片许可门禁(只读|沙箱\\(新建\\+更新\\)) \\d{8}-\\d{6}$")
            .matches(title) ||
        Regex("^\\[(自动|定时)\\]\\s").containsMatchIn(title) ||
        Regex("^\\[预检\\] gs-autopublish \\d{8}-\\d{6}$").matches(title) ||
        Regex("^光算(行业出海自动更新|自动更新联通验收|外链自动发布) (?:smoke-)?" +
            "\\d{8}[-T]").containsMatchIn(title)
}
