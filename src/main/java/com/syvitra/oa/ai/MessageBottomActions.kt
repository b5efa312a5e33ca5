/*
 * Joins message drafts and draws the action row under a message. The copy button writes the text
 * to the clipboard and sets a flag that switches its label; a LaunchedEffect keyed on that flag
 * clears it two seconds later. A second button appears only when an edit callback is given.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * A blank draft (empty or whitespace only) is replaced outright; otherwise the text follows a
 * blank line, so "a" and "b" give "a\n\nb".
 */
internal fun appendMessageDraft(draft: String, text: String): String = if (draft.isBlank()) {
    text
} else {
    "$draft\n\n$text"
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MessageBottomActions(
    text: String,
    onEditAgain: (() -> Unit)? = null,
) {
    // Blank text draws nothing, so an empty message gets no actions.
    if (text.isBlank()) return
    val clipboard = LocalClipboardManager.current
    // Keyed on text, so a new message starts with the label reset.
    var copied by remember(text) { mutableStateOf(false) }
    // Reset the "copied" label after a short delay.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2_000)
            copied = false
        }
    }
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(
            onClick = {
                clipboard.setText(AnnotatedString(text))
                copied = true
            },
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text(if (copied) "已复制" else "复制", fontSize = 15.sp)
        }
        if (onEditAgain != null) {
            // Uses the same 48 dp minimum height as the copy button.
            TextButton(onClick = onEditAgain, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("继续修改", fontSize = 15.sp)
            }
        }
    }
}
