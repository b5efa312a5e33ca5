/*
 * Lets the user zoom and pan an original image in a full-screen dialog while decoding only the
 * part that is on screen. OriginalImageViewer first opens an OriginalImageReader, either straight
 * from the source or, for a QueuedOriginalImage, from inline image data fetched and checked
 * through Settings and Api. originalImageRegion then maps viewport, zoom and pan to a source
 * rectangle and a sample size. Each new region starts a delayed decode into a tile, and the Canvas
 * draws that tile with the same geometry the gestures clamp.
 */
package com.syvitra.oa.ai

import android.graphics.Rect
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Returns the source-pixel rectangle visible in the viewport plus a power-of-two sample size, or
 * null when sizes are non-positive or nothing is visible. For a 4000×3000 image in a 1000×750
 * viewport at zoom 1, scale is 0.25, the rectangle is the whole image and the sample size is 4. At
 * zoom 4 with no pan, scale is 1, left is -1500, and the rectangle becomes (1500,1125)-(2500,1875)
 * with sample size 1.
 */
internal fun originalImageRegion(
    width: Int,
    height: Int,
    viewport: IntSize,
    zoom: Float,
    pan: Offset
): OriginalImageRegion? {
    if (width <= 0 || height <= 0 || viewport.width <= 0 || viewport.height <= 0) return null
    // Fit scale: the image fits entirely inside the viewport and is centred before zoom and pan
    // are applied.
    val baseScale = min(viewport.width / width.toFloat(), viewport.height / height.toFloat())
    val scale = baseScale * zoom
    val displayedWidth = width * scale
    val displayedHeight = height * scale
    val left = (viewport.width - displayedWidth) / 2f + pan.x
    val top = (viewport.height - displayedHeight) / 2f + pan.y
    // Viewport edges are mapped back into source coordinates. The result is clamped so that
    // panning past the image edge never yields negative or oversized bounds.
    val sourceLeft = floor((0f - left) / scale).toInt().coerceIn(0, width)
    val sourceTop = floor((0f - top) / scale).toInt().coerceIn(0, height)
    val sourceRight = ceil((viewport.width - left) / scale).toInt().coerceIn(0, width)
    val sourceBottom = ceil((viewport.height - top) / scale).toInt().coerceIn(0, height)
    if (sourceRight <= sourceLeft || sourceBottom <= sourceTop) return null
    // Power-of-two sample size: follow the display scale, then keep the decoded area under 8 million pixels.
    var sampleSize = 1
    // Doubles while two source pixels still fit in one screen pixel. At scale 0.25 this gives 2
    // and then 4, and it stops there.
    while (sampleSize * 2 <= (1f / scale) && sampleSize < 1024) sampleSize *= 2
    // Long arithmetic keeps the width×height product from overflowing Int before it is compared
    // with the 8,000,000 limit.
    while ((sourceRight - sourceLeft).toLong() * (sourceBottom - sourceTop) /
        (sampleSize.toLong() * sampleSize) > 8_000_000L
    ) sampleSize *= 2
    return OriginalImageRegion(Rect(sourceLeft, sourceTop, sourceRight, sourceBottom), sampleSize)
}

/**
 * Every state except viewport is keyed on source, so a new source resets reader, zoom, pan, tile
 * and errors, while the last measured canvas size is kept.
 */
@Composable
fun OriginalImageViewer(source: Any, onClose: () -> Unit) {
    val context = LocalContext.current
    val reader = remember(source) { mutableStateOf<OriginalImageReader?>(null) }
    val error = remember(source) { mutableStateOf("") }
    val loadAttempt = remember(source) { mutableIntStateOf(0) }
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    val zoom = remember(source) { mutableFloatStateOf(1f) }
    val pan = remember(source) { mutableStateOf(Offset.Zero) }
    val tile = remember(source) { mutableStateOf<OriginalImageTile?>(null) }
    val decoding = remember(source) { mutableStateOf(true) }
    // Runs again when the source changes or when Retry bumps loadAttempt, which is the only way to
    // reopen after a failure.
    LaunchedEffect(source, loadAttempt.intValue) {
        error.value = ""
        decoding.value = true
        // Holds the reader only until it reaches reader.value. If the coroutine is cancelled or
        // fails in between, the finally block closes it.
        var opened: OriginalImageReader? = null
        try {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val inline = if (source is QueuedOriginalImage) {
                        val settings = Settings(context)
                        val identity = settings.snapshot()
                        val command = Api(settings).editableCommand(source.commandId)
                        // Identity is checked after the network call, so the result is rejected if
                        // settings changed during the request or if the returned command's id or
                        // session differs from the queued image.
                        if (!settings.isCurrent(identity) ||
                            command.optInt("id") != source.commandId ||
                            command.optString("session_id") != source.sessionId
                        ) throw IllegalStateException("原图身份或会话校验未通过")
                        val files = command.getJSONArray("editable_files")
                        // source.index counts only entries whose uri starts with data:image/
                        // (case-insensitive). Any other file entries are skipped and do not shift
                        // the position.
                        val inlineSource = (0 until files.length()).map { files.getJSONObject(it).optString("uri") }
                            .filter { it.startsWith("data:image/", true) }
                            .getOrNull(source.index)
                            ?: throw IllegalStateException("原图尚未同步，请在正式消息中重试")
                        decodeInlineImage(inlineSource)
                            ?: throw IllegalStateException("原图编码或大小暂不支持预览")
                    } else source
                    OriginalImageReader(inline).also { opened = it }
                }
            }
            result.onSuccess {
                reader.value = it
                // Clearing opened hands ownership to the state and the DisposableEffect, so the
                // finally block does not close the reader that is now in use.
                opened = null
            }
            result.onFailure {
                // Queued images always show a fixed message, whatever the cause. Other sources
                // show the exception message, or a fallback when it has none.
                error.value = if (source is QueuedOriginalImage) {
                    "原图读取未完成；命令若已发送，请在正式消息中查看原图。"
                } else it.message ?: "原图读取失败"
                decoding.value = false
            }
        } finally {
            // A reader that was opened but never handed to the state is released here.
            opened?.close()
        }
    }
    // Closes the previous reader when reader.value is replaced, and the current one when the
    // dialog leaves composition.
    DisposableEffect(reader.value) {
        val owned = reader.value
        onDispose { owned?.close() }
    }
    val image = reader.value
    val region = image?.let {
        originalImageRegion(it.width, it.height, viewport.value, zoom.value, pan.value)
    }
    // The region is recomputed on every zoom, pan or resize, and each change restarts this effect.
    LaunchedEffect(reader.value, region) {
        val source = reader.value ?: return@LaunchedEffect
        val targetRegion = region ?: return@LaunchedEffect
        decoding.value = true
        // Because a new region cancels this effect, rapid gesture updates abort during this delay,
        // so only a region held for 50 ms reaches the IO decode.
        delay(50)
        val decoded = withContext(Dispatchers.IO) {
            runCatching { source.decode(targetRegion) }
        }
        decoded.onSuccess {
            tile.value = OriginalImageTile(targetRegion, it)
            // A successful decode clears any earlier region error. The load error is cleared only
            // by the load effect itself.
            error.value = ""
        }
        decoded.onFailure { error.value = it.message ?: "原图分区读取失败" }
        decoding.value = false
    }
    Dialog(
        onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize().safeDrawingPadding()) {
                Canvas(
                    Modifier.fillMaxSize().semantics { contentDescription = "图片预览" }
                        .onSizeChanged { viewport.value = it }
                        .pointerInput(reader.value, viewport.value) {
                            detectTransformGestures { _, pannedChange, zoomChange, _ ->
                                val current = reader.value ?: return@detectTransformGestures
                                val fitScale = min(
                                    viewport.value.width / current.width.toFloat(),
                                    viewport.value.height / current.height.toFloat()
                                )
                                // The upper bound is at least 16, and higher for large images.
                                // With fitScale 0.05 it is 40, which allows two screen pixels per
                                // source pixel.
                                val nextZoom = (zoom.value * zoomChange).coerceIn(
                                    1f, max(16f, 2f / fitScale)
                                )
                                val offset = pan.value + pannedChange
                                // The pan limit is half the overflow on each axis. An image
                                // narrower than the viewport gets a limit of 0 and stays centred.
                                val maxX = max(
                                    0f,
                                    (current.width * fitScale * nextZoom - viewport.value.width) / 2f
                                )
                                val maxY = max(
                                    0f,
                                    (current.height * fitScale * nextZoom - viewport.value.height) / 2f
                                )
                                zoom.value = nextZoom
                                pan.value = Offset(
                                    offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY)
                                )
                            }
                        }
                ) {
                    val current = reader.value ?: return@Canvas
                    // The last decoded tile is placed with the current zoom and pan, so while a
                    // new region decodes the old tile is stretched to follow the gesture.
                    val loaded = tile.value ?: return@Canvas
                    val fitScale = min(size.width / current.width, size.height / current.height)
                    val scale = fitScale * zoom.value
                    val left = (size.width - current.width * scale) / 2f + pan.value.x
                    val top = (size.height - current.height * scale) / 2f + pan.value.y
                    val selected = loaded.region.rect
                    drawImage(
                        loaded.bitmap.asImageBitmap(),
                        dstOffset = IntOffset(
                            (left + selected.left * scale).roundToInt(),
                            (top + selected.top * scale).roundToInt()
                        ),
                        dstSize = IntSize(
                            max(1, (selected.width() * scale).roundToInt()),
                            max(1, (selected.height() * scale).roundToInt())
                        )
                    )
                }
                Row(Modifier.align(Alignment.TopEnd), verticalAlignment = Alignment.CenterVertically) {
                    // Resetting zoom and pan changes the region, which triggers a fresh decode at
                    // fit scale.
                    TextButton(onClick = { zoom.value = 1f; pan.value = Offset.Zero }) { Text("适应") }
                    TextButton(onClick = onClose) { Text("关闭") }
                }
                if (decoding.value) CircularProgressIndicator(Modifier.align(Alignment.Center))
                Column(Modifier.align(Alignment.BottomCenter).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    if (error.value.isNotBlank()) {
                        Text(error.value, color = MaterialTheme.colorScheme.error)
                        // Incrementing the key restarts the load effect. This also retries after a
                        // region decode error, because that message shares the same state.
                        TextButton(onClick = { loadAttempt.intValue += 1 }) { Text("重试") }
                    } else reader.value?.let { Text("原图 ${it.width} × ${it.height} · 双指缩放查看细节") }
                }
            }
        }
    }
}
