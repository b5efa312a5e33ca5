/*
 * Builds Chinese prompt text asking that a skill be used, naming it either by its folder path and
 * SKILL.md instructions or by its id.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

internal object SkillText {
    fun forReference(reference: SkillReference): String {
        val label = quote(reference.name)
        val path = quote(reference.path)
        return "请使用技能 $label 完成接下来的任务。技能文件夹：$path。" +
            "请先读取该目录中的 SKILL.md，按其中说明及相对路径引用的资源执行；" +
            "若文件不存在或无权读取，请明确告知。"
    }

    fun forSkill(skill: SkillInfo): String {
        val label = quote(skill.id)
        return "请调用技能 $label（${skill.name}），先加载技能说明，再按该技能完成接下来的任务。"
    }

    /**
     * JSON quoting adds surrounding double quotes and escapes inner quotes and control characters,
     * so each value reads as one delimited token.
     */
    private fun quote(value: String): String {
        return JSONObject.quote(value)
    }
}
