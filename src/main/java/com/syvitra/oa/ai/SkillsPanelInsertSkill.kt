/*
 * Callback that formats one skill through SkillText and hands it to onInsert.
 */
package com.syvitra.oa.ai

internal class SkillsPanelInsertSkill(
    private val onInsert: (String) -> Unit,
    private val skill: SkillInfo
) : Function0<Unit> {
    override fun invoke() {
        onInsert(SkillText.forSkill(skill))
    }
}
