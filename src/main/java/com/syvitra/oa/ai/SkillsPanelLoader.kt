/*
 * Fetches the skills offered by one instance and its active skill references, and returns both as
 * a pair with the skills sorted by name. Offline, the skill array is an empty JSONArray, so the
 * skill list is empty, but references are still requested.
 */
package com.syvitra.oa.ai

import org.json.JSONArray

/**
 * 加载可用 Skill 与当前引用；离线时技能列表为空。
 */
internal suspend fun readSkills(
    online: Boolean,
    api: Api,
    instanceId: Int,
    identity: Settings.AuthSnapshot,
): Pair<List<SkillInfo>, List<SkillReference>> {
    val skillArray = if (online) api.skills(instanceId, identity) else JSONArray()
    val skillItems = buildList {
        for (index in 0 until skillArray.length()) {
            val item = skillArray.getJSONObject(index)
            val id = item.optString("id")
            val name = item.optString("name")
            // A blank id or name throws IllegalArgumentException and fails the whole load.
            require(id.isNotBlank() && name.isNotBlank()) {
                "实例返回的技能列表格式无效"
            }
            add(
                SkillInfo(
                    id = id,
                    name = name,
                    description = item.optString("description"),
                ),
            )
        }
    }.sortedBy(SkillInfo::name)
    val activeReferences = loadSkillReferenceSnapshot {
        api.skillReferences(instanceId, identity)
    }
    return skillItems to activeReferences
}
