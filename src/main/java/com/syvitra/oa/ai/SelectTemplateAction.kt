/*
 * Each call writes the fixed template into the shared selection state, replacing any earlier
 * selection.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState

internal class SelectTemplateAction(
    private val template: PromptTemplate,
    private val selected: MutableState<PromptTemplate?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = template
    }
}
