/*
 * Callback that formats one reference through SkillText and hands the text to onInsert.
 */
package com.syvitra.oa.ai

internal class SkillsPanelInsertReference(
    private val onInsert: (String) -> Unit,
    private val reference: SkillReference
) : Function0<Unit> {
    override fun invoke() {
        onInsert(SkillText.forReference(reference))
    }
}
