package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/** One chat message: its text, images, tool activity and the copy / edit-again actions. */
@Composable
fun MessageBubble(
    message: ChatMessage,
    artifacts: List<Artifact>,
    markdownStateKey: String,
    onAppendPrompt: ((String) -> Unit)?,
    onOpenImage: (Any) -> Unit,
) {
    val mine = message.role == "user"
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 680.dp),
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (!mine) message.model?.let { Text(it.label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                if (message.text.isNotBlank()) SelectionContainer { Text(message.text, fontSize = 16.sp, lineHeight = 24.sp) }
                message.images.forEach { raw ->
                    val source = conversationImageSource(raw) ?: return@forEach
                    // A path image is read through the session artifact with the same path or file name.
                    val artifact = if (source.startsWith("data:", ignoreCase = true)) null
                    else artifacts.firstOrNull { it.path == source || it.name == File(source).name }
                    ConversationImageView(source, artifact, markdownStateKey, onOpenImage)
                }
                if (message.tools.isNotEmpty()) {
                    Text("工具：" + message.tools.joinToString("、"), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (message.activeTools.isNotEmpty()) {
                    Text("执行中：" + message.activeTools.joinToString("、"), fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        MessageBottomActions(message.text, onAppendPrompt?.let { append -> { append(message.text) } })
    }
}
