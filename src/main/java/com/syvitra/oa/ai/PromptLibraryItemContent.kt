/*
 * Renders the header block of a prompt-library list inside a lazy list item: owner filter buttons,
 * a title for the chosen owner, a search field, edit actions, status text and a progress bar.
 * Everything shown is read from PromptLibraryController, and only its selectOwner, refresh and
 * verify are called directly. Every other action just writes one of the MutableState values passed
 * in, so the surrounding screen decides what opens or changes in response.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

/**
 * The MutableState parameters are shared with the enclosing screen; writing them here is the only
 * way this content opens pickers, editors or confirmations.
 */
internal class PromptLibraryItemContent(
    private val controller: PromptLibraryController,
    private val ownerPicker: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val editing: MutableState<PromptTemplate?>,
    private val groups: MutableState<List<PromptGroup>?>,
    private val confirmClear: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Owner 0 is the "all" filter, matching the bold check below.
            TextButton(
                onClick = { controller.selectOwner(0) },
                enabled = !controller.blocked
            ) {
                Text("全部", fontWeight = if (controller.owner == 0) FontWeight.Bold else null)
            }
            // Stays disabled until userId is positive, so "mine" cannot be selected before the
            // user id is known.
            TextButton(
                onClick = { controller.selectOwner(controller.userId) },
                enabled = !controller.blocked && controller.userId > 0
            ) {
                Text(
                    "我的",
                    fontWeight = if (controller.owner == controller.userId) FontWeight.Bold else null
                )
            }
            // Only sets ownerPicker; choosing another owner happens wherever that flag is
            // observed.
            if (controller.viewMembers) TextButton(
                onClick = { ownerPicker.value = true },
                enabled = !controller.blocked
            ) { Text("其他人") }
            Spacer(Modifier.weight(1f))
            TextButton(controller::refresh, enabled = !controller.busy) { Text("刷新") }
        }
        // Negative owner shows a loading message and 0 shows no title. For example, owner 7 with
        // userId 3 looks up the owners pair whose first is 7 and shows its second as the name with
        // a read-only suffix; an unmatched id gives an empty name.
        if (controller.owner < 0) Text("正在读取我的提示词…", fontSize = 15.sp)
        else if (controller.owner != 0) Text(
            if (controller.owner == controller.userId) "我的模板"
            else "${controller.owners.firstOrNull { it.first == controller.owner }?.second.orEmpty()}的模板 · 只读",
            fontSize = 15.sp
        )
        OutlinedTextField(
            value = search.value, onValueChange = { search.value = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("搜索模板") }, singleLine = true)
        if (controller.canEdit) Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton({
                // A new draft gets a random UUID id, empty text fields and a one-element list
                // holding an empty string.
                editing.value = PromptTemplate(UUID.randomUUID().toString(), "", "", listOf(""))
            }, enabled = !controller.blocked && controller.library != null) {
                Text("新建模板")
            }
            TextButton({
                // Enabled only when library is non-null, so the groups state is filled from a
                // loaded library.
                groups.value = controller.library?.groups
            }, enabled = !controller.blocked && controller.library != null) {
                Text("分组")
            }
        }
        Text("选择模板后可逐步调整模型和档位，再替换或追加待发命令。", fontSize = 15.sp)
        // Raises the confirmation flag only; nothing is cleared here.
        TextButton({ confirmClear.value = true }, enabled = !controller.blocked) { Text("清空待发命令") }
        // While locked, the error gets advice appended to refresh after closing the editor rather
        // than save again.
        if (controller.error.isNotBlank()) Text(
            controller.error + if (controller.locked)
                "；关闭编辑后刷新核对，勿重复保存。" else "",
            color = MaterialTheme.colorScheme.error,
            fontSize = 15.sp
        )
        controller.pending?.let {
            // Shown only while pending is non-null and disabled while busy, so verification cannot
            // be triggered twice during a request.
            TextButton(controller::verify, enabled = !controller.busy) {
                Text("确认保存")
            }
        }
        if (controller.notice.isNotBlank()) Text(controller.notice, fontSize = 15.sp)
        if (controller.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
