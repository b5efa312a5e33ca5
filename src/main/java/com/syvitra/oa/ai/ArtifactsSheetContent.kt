/*
 * Renders the session-artifact drawer body as a Compose column. The column holds header buttons
 * that ask the view model to backfill or reload artifacts, a search field, bulk-selection controls
 * and collapsible groups of artifact rows, followed by a delete dialog. The caller owns all UI
 * state as MutableState holders and also computes the filtered and grouped lists, so this class
 * only reads and writes them. Row deletes and bulk deletes share the same deleting, deleteReason,
 * deleteConfirmed and selected state, and the dialog consumes it. Downloads are coordinated
 * through vm.artifactDownloadId, which lets only one download start from this sheet at a time.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/** 会话产物抽屉正文。 */
internal class ArtifactsSheetContent(
  private val filtered: List<Artifact>,
  private val state: AppState,
  private val groups: List<Pair<String, List<Artifact>>>,
  private val vm: AppViewModel,
  private val search: MutableState<String>,
  private val selected: MutableState<Set<Int>>,
  private val deleting: MutableState<Boolean>,
  private val deleteReason: MutableState<String>,
  private val deleteConfirmed: MutableState<Boolean>,
  private val collapsed: MutableState<Set<String>>,
  private val clipboard: ClipboardManager,
  private val onOpenFile: (File) -> Unit,
) {
  /**
   * invoke is an extension on ColumnScope, so callers run it inside a column scope with
   * with(content) { invoke() }, the same pattern the label helpers below use.
   */
  @Composable
  operator fun ColumnScope.invoke() {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          "会话产物",
          modifier = Modifier.weight(1f),
          fontSize = 17.sp,
          fontWeight = FontWeight.SemiBold,
        )
        TextButton(onClick = { vm.backfillArtifacts() }) { ArtifactsSheetBackfillLabel() }
        TextButton(onClick = { vm.loadArtifacts() }) { ArtifactsSheetLoadLabel() }
      }
      OutlinedTextField(
        search.value,
        { search.value = it },
        singleLine = true,
        placeholder = { Text("搜索产物") },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
      )
      // The select-all row appears only when the filter has results. Checking it replaces the
      // selection with exactly the filtered ids and drops ids selected under an earlier search.
      // Unchecking clears every id, including those outside the current filter.
      if (filtered.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The box is ticked when every filtered id is selected, even if other ids are selected
          // too. For example, filtered ids {1,2} with selected {1,2,5} gives true.
          val allSel = filtered.isNotEmpty() && filtered.all { it.id in selected.value }
          Checkbox(
            checked = allSel,
            onCheckedChange = { c ->
              selected.value = if (c) filtered.map { it.id }.toSet() else emptySet()
            },
          )
          Text("全选当前筛选结果（${filtered.size}）", fontSize = 15.sp)
        }
      }
      // Opening the delete dialog resets the reason and the confirmation tick, so input from an
      // earlier dialog never carries over.
      if (selected.value.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text("已选 ${selected.value.size} 个", modifier = Modifier.weight(1f), fontSize = 15.sp)
          TextButton(
            onClick = {
              deleting.value = true
              deleteReason.value = ""
              deleteConfirmed.value = false
            },
          ) { ArtifactsSheetDeleteLabel() }
          TextButton(onClick = { selected.value = emptySet() }) {
            ArtifactsSheetClearLabel()
          }
        }
      }
      Spacer8()
      // The two hints are mutually exclusive: one means nothing has been archived, the other means
      // the search matched nothing.
      if (state.artifacts.isEmpty()) {
        EmptyHint("AI 还没有归档任何文件")
      }
      if (state.artifacts.isNotEmpty() && filtered.isEmpty()) {
        EmptyHint("未找到匹配的产物")
      }
      // Groups render in the order given, and ArtifactGroups.labelOf turns each key into a display
      // label.
      for ((key, items) in groups) {
        val label = ArtifactGroups.labelOf(key)
        // A non-blank search forces every group open so that matches are never hidden. The
        // collapsed set is left untouched and takes effect again once the search is cleared.
        val isOpen = search.value.isNotBlank() || key !in collapsed.value
        Row(
          verticalAlignment = Alignment.CenterVertically,
          modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) {
          // Tapping toggles the key in collapsed. During a search the set still changes, but the
          // group stays open until the search is blank.
          TextButton(
            onClick = {
              collapsed.value =
                if (key in collapsed.value) collapsed.value - key else collapsed.value + key
            },
            modifier = Modifier.weight(1f),
          ) { ArtifactsSheetGroupLabel(label, items, isOpen) }
        }
        if (isOpen) {
          for (a in items) {
            Row(
              verticalAlignment = Alignment.CenterVertically,
              modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            ) {
              // Adds or removes only this id and leaves the rest of the selection as it is.
              Checkbox(
                checked = a.id in selected.value,
                onCheckedChange = { c ->
                  selected.value = if (c) selected.value + a.id else selected.value - a.id
                },
              )
              Column(Modifier.weight(1f)) {
                Text(a.name, fontSize = 15.sp, maxLines = 2)
                Text(
                  "${ArtifactKind.labelOf(a.name)} · ${a.size.formatSize()}",
                  fontSize = 15.sp,
                  maxLines = 1,
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                  a.path,
                  fontSize = 15.sp,
                  maxLines = 1,
                  overflow = TextOverflow.Ellipsis,
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
              }
              // Copies the full path, because the text above may be cut off with an ellipsis.
              TextButton(onClick = {
                clipboard.setText(AnnotatedString(a.path))
                vm.notice("已复制文件路径")
              }) { ArtifactsSheetCopyLabel() }
              // The row that matches the active download shows a cancel button. All other rows
              // show a download button that is disabled while any download is running, and
              // onOpenFile is handed to the view model to use for the downloaded file.
              if (vm.artifactDownloadId.value == a.id) {
                // 正在下载此产物：按钮作用于当前下载
                TextButton(onClick = vm::cancelArtifactDownload) { ArtifactsSheetCancelLabel(vm) }
              } else {
                TextButton(
                  onClick = { vm.downloadArtifact(a, onOpenFile) },
                  enabled = vm.artifactDownloadId.value == null,
                ) { ArtifactsSheetDownloadLabel() }
              }
              // A row delete is offered only when the state is not read-only. It replaces the
              // whole selection with this single id, so any earlier multi-selection is discarded.
              if (!state.readOnly()) {
                TextButton(
                  onClick = {
                    deleting.value = true
                    deleteReason.value = ""
                    deleteConfirmed.value = false
                    selected.value = setOf(a.id)
                  },
                ) { ArtifactsSheetRemoveLabel() }
              }
            }
          }
        }
      }
    }
    if (deleting.value) {
      // The delete flow opened above: a reason (a default one when left blank) and an explicit
      // confirmation, then the selected ids go to deleteArtifacts.
      AlertDialog(
        onDismissRequest = { deleting.value = false },
        title = { Text("删除 ${selected.value.size} 个产物") },
        text = {
          Column {
            // The reason is trimmed on confirm, and a blank or whitespace-only entry falls back to
            // the default text shown in the placeholder.
            OutlinedTextField(
              deleteReason.value,
              { deleteReason.value = it },
              placeholder = { Text("删除原因（默认：手机端删除会话产物）") },
              modifier = Modifier.fillMaxWidth(),
            )
            // The tick gates the confirm button together with a non-empty selection. Confirming
            // closes the dialog and clears the selection, while cancelling or dismissing only
            // closes it and keeps the selection.
            Row(verticalAlignment = Alignment.CenterVertically) {
              Checkbox(checked = deleteConfirmed.value, onCheckedChange = { deleteConfirmed.value = it })
              Text("确认删除，删除后不可恢复", fontSize = 15.sp)
            }
          }
        },
        confirmButton = {
          TextButton(
            onClick = {
              vm.deleteArtifacts(selected.value.toList(), deleteReason.value.trim().ifBlank { "手机端删除会话产物" })
              deleting.value = false
              selected.value = emptySet()
            },
            enabled = deleteConfirmed.value && selected.value.isNotEmpty(),
          ) { Text("删除") }
        },
        dismissButton = { TextButton(onClick = { deleting.value = false }) { Text("取消") } },
      )
    }
  }
}

// The sheet's button labels. Cancel and group reuse ArtifactsCancelLabel and ArtifactsToggleLabel.
@Composable
private fun RowScope.ArtifactsSheetCancelLabel(vm: AppViewModel) = with(ArtifactsCancelLabel(vm)) { invoke() }

/**
 * Passes the open flag, the label and the group's items to ArtifactsToggleLabel, which renders the
 * group header inside the toggle button.
 */
@Composable
private fun RowScope.ArtifactsSheetGroupLabel(label: String, items: List<Artifact>, isOpen: Boolean) =
  with(ArtifactsToggleLabel(isOpen, label, items)) { invoke() }

/**
 * Label for the header button that calls vm.backfillArtifacts.
 */
@Composable private fun ArtifactsSheetBackfillLabel() = Text("归档文件", fontSize = 15.sp)

@Composable private fun ArtifactsSheetLoadLabel() = Text("刷新", fontSize = 15.sp)

@Composable private fun ArtifactsSheetDeleteLabel() = Text("删除所选", fontSize = 15.sp)

@Composable private fun ArtifactsSheetClearLabel() = Text("取消选择", fontSize = 15.sp)

@Composable private fun ArtifactsSheetCopyLabel() = Text("复制路径", fontSize = 15.sp)

@Composable private fun ArtifactsSheetDownloadLabel() = Text("下载", fontSize = 15.sp)

@Composable private fun ArtifactsSheetRemoveLabel() = Text("删除", fontSize = 15.sp)
