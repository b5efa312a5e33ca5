/*
 * Draws one list entry for a prompt template and routes its taps into state owned by the caller.
 * The row keeps no state of its own: it writes into the MutableState holders passed in (using,
 * copied, actions) and calls the controller, so whatever reads those holders reacts. Every
 * clickable control here is disabled while c.blocked is true. Tapping the row and pressing the use
 * button take the same path, selecting the template before the controller reads models.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.PromptTemplateRow(
    items: List<PromptTemplate>,
    index: Int,
    c: PromptLibraryController,
    using: MutableState<PromptTemplate?>,
    clipboard: ClipboardManager,
    copied: MutableState<String?>,
    actions: MutableState<PromptTemplate?>
) {
    // index must lie within items, otherwise this throws IndexOutOfBoundsException during
    // composition.
    val template = items[index]
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The clickable modifier comes before the padding, so the top padding is part of the tap
        // area, and heightIn keeps that area at least 48dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(enabled = !c.blocked) {
                    openPromptTemplate(template, c, using)
                }
                .padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = template.title,
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Only multi-step templates show a step count; for example, three steps show "3 步",
            // while a single-step template shows nothing here and gets the copy button below
            // instead.
            if (template.steps.size > 1) {
                Text(
                    text = "${template.steps.size} 步",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp
                )
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            TextButton(
                enabled = !c.blocked,
                onClick = { usePromptTemplate(template, c, using) },
                content = { PromptTemplateUseLabel() }
            )
            // Copying is only offered for single-step templates
            if (template.steps.size == 1) {
                TextButton(
                    enabled = !c.blocked,
                    onClick = { copyPromptSteps(clipboard, template, copied) },
                    content = { PromptTemplateCopyLabel(template, copied) }
                )
            }
            // The actions button only hands the template to the caller's actions holder; nothing
            // is changed until the caller acts on it.
            TextButton(
                enabled = !c.blocked,
                onClick = { showPromptActions(template, actions) },
                content = { PromptTemplateActionsLabel() }
            )
        }
    }
    // The divider sits outside the Column, so it is drawn after the button row and spans the item,
    // not the padded content.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

// Picks the template for the use page and reads the model options its steps choose from.
internal fun openPromptTemplate(template: PromptTemplate, c: PromptLibraryController, using: MutableState<PromptTemplate?>) {
    // Selection runs first, so the template is already in using when readModels is called.
    SelectTemplateAction(template, using)()
    c.readModels()
}

/**
 * Delegating keeps the use button identical to tapping the row.
 */
internal fun usePromptTemplate(template: PromptTemplate, c: PromptLibraryController, using: MutableState<PromptTemplate?>) =
    openPromptTemplate(template, c, using)

internal fun copyPromptSteps(clipboard: ClipboardManager, template: PromptTemplate, copied: MutableState<String?>) =
    CopyAction(clipboard, template, copied)()

internal fun showPromptActions(template: PromptTemplate, actions: MutableState<PromptTemplate?>) {
    // Storing the template is the whole effect; the caller decides how to present the actions.
    actions.value = template
}

@Composable
internal fun PromptTemplateUseLabel() = Text("使用")

@Composable
internal fun PromptTemplateActionsLabel() = Text("更多")
