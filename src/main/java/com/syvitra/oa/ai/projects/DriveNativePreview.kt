/*
 * Shows a Drive file either as an image, as a PDF rendered one page at a time, or as an editable
 * text file. The PDF dialog keeps its page number, page count, bitmap and error message as state
 * tied to the file. A background render runs again whenever the file or the page number changes.
 * The text editor reads the selection from the view model and copies each edit into the model's
 * draft map, so a draft outlives the dialog.
 */
package com.syvitra.oa.ai.projects

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.syvitra.oa.ai.OriginalImageViewer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

@Composable
fun DrivePreviewDialog(preview: DrivePreview, onClose: () -> Unit) {
  // The MIME check picks the path: images go to the image viewer, none of the PDF state below is
  // created, and every other type is treated as a PDF.
  if (preview.mime.startsWith("image/")) {
    OriginalImageViewer(preview.file, onClose)
    return
  }
  // All four states are keyed on the file, so a new file starts at page 0 with no bitmap and no
  // error. pageCount stays 0 until a render succeeds, which keeps the next-page button disabled.
  var pageNo by remember(preview.file) { mutableStateOf(0) }
  var pageCount by remember(preview.file) { mutableStateOf(0) }
  var bitmap by remember(preview.file) { mutableStateOf<Bitmap?>(null) }
  var error by remember(preview.file) { mutableStateOf("") }
  LaunchedEffect(preview.file, pageNo) {
    val rendered =
        withContext(Dispatchers.IO) {
          runCatching {
            val fd = ParcelFileDescriptor.open(preview.file, ParcelFileDescriptor.MODE_READ_ONLY)
            // If the renderer cannot be built, the descriptor is closed here; otherwise the
            // renderer owns it. A file with no pages fails the check below and ends in the same
            // error branch as any exception.
            runCatching { PdfRenderer(fd) }.onFailure { fd.close() }.getOrThrow().use { renderer ->
              check(renderer.pageCount > 0)
              // The clamp keeps a page number left over from earlier state from opening a page
              // that does not exist.
              renderer.openPage(pageNo.coerceIn(0, renderer.pageCount - 1)).use { page ->
                val scale = min(1_600f / page.width, min(2_200f / page.height, 2f))
                val result =
                    Bitmap.createBitmap(
                        max(1, (page.width * scale).toInt()),
                        max(1, (page.height * scale).toInt()),
                        Bitmap.Config.ARGB_8888,
                    )
                // A new ARGB bitmap is transparent, so it is filled white before the page is drawn
                // on it.
                result.eraseColor(Color.WHITE)
                page.render(result, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                result to renderer.pageCount
              }
            }
          }
        }
    // On failure the previous bitmap and page count stay on screen and only the message is set; a
    // later success clears it.
    rendered
        .onSuccess {
          bitmap = it.first
          pageCount = it.second
          error = ""
        }
        .onFailure { error = "PDF预览失败，请保存到手机后打开" }
  }
  Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Surface(Modifier.fillMaxSize()) {
      Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(verticalAlignment = Alignment.Top) {
          TextButton(onClick = onClose) { Text("关闭") }
          // The buttons only change pageNo; the LaunchedEffect keyed on it does the new render.
          TextButton(
              onClick = { pageNo -= 1 },
              enabled = pageNo > 0,
          ) { Text("上一页") }
          TextButton(
              onClick = { pageNo += 1 },
              enabled = pageNo + 1 < pageCount,
          ) { Text("下一页") }
          Text("${pageNo + 1} / $pageCount", Modifier.padding(12.dp))
        }
        if (error.isNotBlank()) Text(error)
        bitmap?.let {
          Image(
              it.asImageBitmap(),
              "PDF原件第${pageNo + 1}页",
              Modifier.fillMaxWidth().weight(1f),
          )
        }
      }
    }
  }
}

@Composable
fun DriveTextEditor(model: DriveViewModel) {
  val ui by model.state
  val file = ui.selected ?: return
  // Only a selection that carries content and was opened through a path ending in "/text" gets the
  // editor.
  if (!file.has("content") || !ui.selectedPath.endsWith("/text")) return
  val fileId = file.getString("id")
  val version = file.getInt("version")
  // Subject, id and version together key the draft, so a new file version starts again from its
  // saved content.
  val key = "${ui.subject}:$fileId:$version"
  val text = remember(key) { mutableStateOf(model.textDrafts[key] ?: file.getString("content")) }
  // Size is counted in UTF-8 bytes: "ab中" is 2 + 3 = 5 bytes. Saving is allowed up to 1,048,576
  // bytes.
  val bytes = text.value.toByteArray(Charsets.UTF_8).size
  // Save is enabled only when no write is running, nothing is pending and the text fits the limit.
  // It sends a new request id along with the version that was read.
  AlertDialog(
      onDismissRequest = model::clearSelected,
      confirmButton = {
        TextButton(
            enabled = !ui.writing && ui.pending.length() == 0 && bytes <= 1_048_576,
            onClick = {
              val request = NativeProjectViewModel.newRequestId()
              model.submit(
                  "/api/drive/$fileId/text",
                  JSONObject()
                      .put("request_id", request)
                      .put("version", version)
                      .put("content", text.value),
                  "text:$fileId",
                  request,
              )
            },
        ) { Text("保存") }
      },
      dismissButton = { TextButton({ model.clearSelected() }) { Text("取消") } },
      title = { Text("编辑文本 · ${file.optString("name")}") },
      text = {
        Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
          Text("UTF-8 · $bytes / 1048576 字节；按原文件版本保存，冲突不覆盖。")
          OutlinedTextField(
              text.value,
              {
                text.value = it
                // The model keeps the same key, so reopening this version restores the draft.
                model.textDrafts[key] = it
              },
              Modifier.fillMaxWidth(),
              minLines = 8,
          )
          if (ui.error.isNotBlank())
              Text(ui.error, color = MaterialTheme.colorScheme.error)
          if (ui.pending.length() > 0) Text("原保存仍待核对，请勿重复保存；可先导出草稿。")
          DomainTextTransfer(text.value, null, ui.subject, file.optString("name", "草稿.txt"))
        }
      },
  )
}
