package com.syvitra.oa.ai.projects

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Exports text to a document the user picks, and, when onImport is given, imports a picked text
 * document through it. Both are tied to the account (subject) that started them: a result that
 * arrives after the account changed is dropped.
 */
@Composable
internal fun DomainTextTransfer(text: String, onImport: ((String) -> Unit)?, subject: String, fileName: String = "域名列表.txt") {
    val context = LocalContext.current
    val currentSubject by rememberUpdatedState(subject)
    var exporting by rememberSaveable { mutableStateOf<Pair<String, String>?>(null) }
    var importing by rememberSaveable { mutableStateOf("") }
    var message by remember(subject) { mutableStateOf("") }
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val (owner, content) = exporting ?: return@rememberLauncherForActivityResult
        exporting = null
        if (uri == null || owner != currentSubject) return@rememberLauncherForActivityResult
        message = runCatching { context.contentResolver.openOutputStream(uri)!!.use { it.write(content.toByteArray()) }; "已导出" }.getOrElse { "导出未完成" }
    }
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val owner = importing
        importing = ""
        if (uri == null || owner != currentSubject) return@rememberLauncherForActivityResult
        runCatching { context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) } }
            .onSuccess { onImport?.invoke(it); message = "已导入" }.onFailure { message = "导入未完成" }
    }
    Row {
        TextButton({ exporting = subject to text; export.launch(fileName) }) { Text("导出文本") }
        if (onImport != null) TextButton({ importing = subject; import.launch(arrayOf("text/*")) }) { Text("导入文本") }
    }
    if (message.isNotBlank()) Text(message)
}
