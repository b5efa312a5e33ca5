/*
 * Shows a bottom sheet for picking a model and an optional reasoning variant, either for the
 * current session or, when forNewSession is set, as the default for new sessions. The caller's
 * ModelSwitchState supplies the model records and the loading, saving, uncertain and error flags.
 * The sheet itself holds only UI state: search text, the image filter, the details toggle and the
 * pending selection. Each recomposition re-derives the filtered list and the selected record from
 * state.models. Nothing is sent out until the confirm button passes the pending choice to onApply,
 * and the reload and verify actions go to the caller's callbacks.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Model/reasoning switcher bottom sheet. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun SessionModelDialog(
    state: ModelSwitchState,
    onReload: () -> Unit,
    onVerifyPending: () -> Unit = {},
    onApply: (ModelChoice) -> Unit,
    onDismiss: () -> Unit,
    forNewSession: Boolean = false,
) {
    var search by remember { mutableStateOf("") }
    var imagesOnly by remember { mutableStateOf(false) }
    var details by remember { mutableStateOf(false) }
    // Keyed on state.current, so when the caller reports a different current model, the pending
    // selection resets to it; otherwise the user's pick survives recompositions.
    var selection by remember(state.current) { mutableStateOf(state.current) }

    // A record passes when the image filter is off or imageInputSupport returns exactly true, so
    // null counts as unsupported. The search text must also be blank or appear, ignoring case, in
    // the key joined to the name; for example "mini" matches a record named "gpt-mini".
    val available = state.models.filter {
        (!imagesOnly || imageInputSupport(it) == true) &&
            (search.isBlank() ||
                (ModelChoice.from(it)?.key + " " + it.optString("name"))
                    .contains(search, ignoreCase = true))
    }
    // This lookup uses the full list, not the filtered one, so a selection hidden by the search
    // still yields its variants and keeps the apply button usable.
    val selectedRecord = state.models.firstOrNull {
        ModelChoice.from(it)?.key == selection?.key
    }
    val variants = modelVariants(selectedRecord)

    // Dismiss requests are ignored while saving, so the sheet cannot close in the middle of an
    // apply; skipping the partial state opens it fully expanded.
    ModalBottomSheet(
        onDismissRequest = { if (!state.saving) onDismiss() },
        sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
        ),
    ) {
        // The column is capped at 90% of the screen height and scrolls inside that, so an 800dp
        // screen gives at most 720dp; imePadding keeps the search field above the keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.9f)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                if (forNewSession) "选择新会话默认模型" else "切换会话模型",
                fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(
                if (forNewSession) "原默认模型已停用，请选择一个已启用的模型。"
                else "当前：${state.current?.label ?: "尚未读取"}",
                fontSize = 15.sp,
            )

            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("搜索模型") },
                singleLine = true,
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = imagesOnly, onCheckedChange = { imagesOnly = it })
                Text("仅看支持图片的模型", fontSize = 15.sp)
            }

            if (state.loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            // A fixed height is needed because a LazyColumn inside a vertically scrolling parent
            // cannot take unbounded height.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp),
            ) {
                // Rows are keyed by the choice key so each row keeps its identity as the filter
                // changes; keys must be unique within the filtered list.
                items(available, key = { ModelChoice.from(it)!!.key }) { model ->
                    val choice = ModelChoice.from(model)!!
                    // Tapping a row only changes the pending selection, and rows are disabled
                    // while saving or while the state is uncertain.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .clickable(
                                enabled = !state.saving && !state.uncertain,
                            ) { selection = choice },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With a null onClick the radio button only shows state, and the
                        // surrounding row handles the tap.
                        RadioButton(
                            selected = selection?.key == choice.key,
                            onClick = null,
                        )
                        Text(
                            modelDisplayName(model, state.models),
                            modifier = Modifier.weight(1f),
                            fontSize = 17.sp,
                        )
                    }
                }
            }
            if (!state.loading && available.isEmpty()) {
                Text("没有匹配的可用模型", fontSize = 15.sp)
            }

            if (variants.isNotEmpty()) {
                Text("思考强度", fontSize = 15.sp)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The empty string is added as the first option so the user can clear the
                    // variant; picking any option copies the selection with that variant, and does
                    // nothing while the selection is null.
                    for (v in listOf("") + variants) {
                        TextButton(
                            onClick = { selection = selection?.copy(variant = v) },
                            enabled = !state.saving && !state.uncertain,
                        ) {
                            Text(
                                (if (selection?.variant == v) "✓ " else "") +
                                    reasoningLabel(v),
                                fontSize = 15.sp,
                            )
                        }
                    }
                }
            }

            TextButton(onClick = { details = !details }) {
                Text(if (details) "收起模型详情" else "模型详情", fontSize = 15.sp)
            }
            if (details) {
                // Falls back to the current model's key when nothing is pending.
                Text(
                    selection?.key ?: state.current?.key ?: "未选择模型",
                    fontSize = 15.sp,
                )
            }

            if (state.error.isNotBlank()) {
                Text(
                    state.error,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 15.sp,
                )
                // An uncertain state offers verification through onVerifyPending; any other error
                // offers a reload; both are blocked during saving or loading.
                TextButton(
                    onClick = if (state.uncertain) onVerifyPending else onReload,
                    enabled = !state.saving && !state.loading,
                ) {
                    Text(
                        if (state.uncertain) "核验模型" else "重新读取",
                        fontSize = 15.sp,
                    )
                }
            }

            Text(
                if (forNewSession) "记住此选择，仅用于以后的新会话；不会修改已有会话或启用被停用的供应商。"
                else "切换只用于后续回复，不会重新发送已提交的消息。",
                fontSize = 15.sp,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onDismiss, enabled = !state.saving) {
                    Text("取消", fontSize = 15.sp)
                }
                // Apply needs a record matching the selection, a selection not equal to
                // state.current, and no loading, saving or uncertain state. For example, if
                // current is model A with no variant and the user only picks a variant on A, the
                // two values can differ and the button turns on.
                Button(
                    onClick = { selection?.let { onApply(it) } },
                    enabled = selectedRecord != null &&
                        selection != state.current &&
                        !state.loading &&
                        !state.saving &&
                        !state.uncertain,
                ) {
                    // The saving label takes precedence over both mode labels.
                    Text(
                        if (state.saving) "处理中…"
                        else if (forNewSession) "使用此模型新建"
                        else "切换模型",
                        fontSize = 16.sp,
                    )
                }
            }
        }
    }
}
