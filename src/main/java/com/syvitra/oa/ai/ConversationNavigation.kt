/*
 * Builds the bottom sheets for moving between a chat's questions and for running conversation
 * tools, plus helpers that map messages to navigation keys. Each helper derives keys through
 * conversationMessageKey, so a key chosen in the question sheet can be resolved back to a list
 * position by conversationQuestionIndex. The question sheet filters the loaded questions with a
 * local search string and reports the picked key through onSelect. The tools sheet closes itself
 * and then runs the tapped tool's action. Both sheets render inside ThumbMenuSheet.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A blank id falls back to a position key, so an id-less message's key changes if messages are
 * inserted ahead of it, for example when older history is prepended.
 */
internal fun conversationMessageKey(message: ChatMessage, index: Int): String {
    return message.id.ifBlank { "position-$index" }
}

/**
 * The index given to the key is the position in the full message list, not among questions, so
 * keys agree with those built by the other helpers.
 */
internal fun conversationQuestions(messages: List<ChatMessage>): List<ConversationQuestion> {
    // Only messages with role "user" become questions; asReversed then puts the newest first, so
    // user messages at positions 0 and 2 yield the question from 2, then the one from 0.
    return messages.mapIndexedNotNull { index, message ->
        if (message.role != "user") return@mapIndexedNotNull null
        val key = conversationMessageKey(message, index)
        // Blank text gets a placeholder label, with a different label when images are attached.
        val text = message.text.trim().ifBlank {
            if (message.images.isNotEmpty()) "图片附件" else "附件或空文字提问"
        }
        ConversationQuestion(key = key, preview = text, at = message.createdAt)
    }.asReversed()
}

/**
 * Returns null when no message matches; otherwise the position, plus one when hasOlder is true.
 */
internal fun conversationQuestionIndex(
    messages: List<ChatMessage>,
    key: String,
    hasOlder: Boolean
): Int? {
    val localOffset = if (hasOlder) 1 else 0
    // Blank ids are excluded so a key can only match a real id here; for example, with hasOlder
    // true and a match at 4, the result is 5.
    val exact = messages.indexOfFirst { it.id.isNotBlank() && it.id == key }
    if (exact >= 0) return localOffset + exact
    // Rebuilds the positional keys, so a key like "position-3" resolves to index 3 when that
    // message's id is blank.
    val fallback = messages.mapIndexed { index, message ->
        conversationMessageKey(message, index)
    }.indexOf(key)
    return if (fallback >= 0) localOffset + fallback else null
}

/**
 * Counts the messages after the one whose key equals seenTailKey.
 */
internal fun unseenConversationMessages(
    messages: List<ChatMessage>,
    seenTailKey: String?
): Int {
    // A null key, or a key not found in the list, counts as nothing unseen.
    if (seenTailKey == null) return 0
    val seenIndex = messages.mapIndexed { index, message ->
        conversationMessageKey(message, index)
    }.indexOf(seenTailKey)
    // With 10 messages and the seen key at index 6, this gives 10 - 6 - 1 = 3.
    return if (seenIndex >= 0) messages.size - seenIndex - 1 else 0
}

@Composable
internal fun ConversationQuestionSheet(
    questions: List<ConversationQuestion>,
    hasMore: Boolean,
    loading: Boolean,
    canLoadMore: Boolean,
    onSelect: (String) -> Unit,
    onLoadMore: () -> Unit,
    onDismiss: () -> Unit
) {
    var search by remember { mutableStateOf("") }
    // Recomputed only when questions or search change; an empty needle matches every preview, so
    // all questions show.
    val visible = remember(questions, search) {
        val needle = search.trim()
        questions.filter { it.preview.contains(needle, ignoreCase = true) }
    }
    ThumbMenuSheet(
        title = "提问列表",
        subtitle = "已加载 ${questions.size} 条提问 · 最新在前",
        onDismiss = onDismiss,
        maxHeightFraction = 0.85f
    ) {
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("搜索已加载提问") }
        )
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
            contentPadding = PaddingValues(vertical = 8.dp)
        ) {
            // Lazy list item keys must be unique within the list.
            items(visible, key = { it.key }) { question ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) { onSelect(question.key) }
                        .heightIn(min = 56.dp)
                        .padding(12.dp)
                ) {
                    Text(
                        question.preview,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 16.sp
                    )
                    // A createdAt of zero or less is treated as unknown and no time line is shown.
                    if (question.at > 0L) {
                        Text(
                            SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(question.at)),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                    }
                }
            }
            // The empty-state text depends on whether a search is active.
            if (visible.isEmpty()) {
                item {
                    Text(
                        if (search.isBlank()) "已加载内容中暂无提问" else "已加载提问中没有匹配结果",
                        modifier = Modifier.padding(12.dp),
                        fontSize = 15.sp
                    )
                }
            }
            item {
                // The footer shows a load button while more history exists; it is disabled during
                // loading or when canLoadMore is false.
                if (hasMore) {
                    TextButton(
                        onClick = onLoadMore,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = canLoadMore && !loading
                    ) {
                        Text(
                            if (loading) "正在加载…" else "加载更早提问",
                            fontSize = 15.sp
                        )
                    }
                } else {
                    Text(
                        "已到当前可读取历史的开头",
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}

@Composable
internal fun ConversationToolsSheet(
    tools: List<ConversationTool>,
    onDismiss: () -> Unit
) {
    ThumbMenuSheet(
        title = "会话工具",
        subtitle = "常用操作在原生页面；复杂功能使用完整工作台",
        onDismiss = onDismiss
    ) {
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
            // Tool labels serve as item keys, so each label must be unique.
            items(tools, key = { it.label }) { tool ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) {
                            // The sheet is dismissed before the tool's action runs.
                            onDismiss()
                            tool.action()
                        }
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 12.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(tool.label, fontSize = 16.sp)
                }
            }
        }
    }
}
