/*
 * Decodes rectangles of a photo straight from its compressed File or ByteArray, using a
 * BitmapRegionDecoder. The rectangles are given in EXIF-corrected display coordinates. The
 * constructor reads the orientation tag and builds a matrix from raw to display space, together
 * with its inverse. It also exposes the display-space size. decode maps a region back to raw
 * pixels and decodes it at the region's sample size, then rotates or flips the tile into display
 * orientation. close recycles the decoder; any later decode fails its check.
 */
package com.syvitra.oa.ai

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/** 按当前显示分区在原始压缩字节上解码，不把整张照片铺成显示期位图。 */
internal class OriginalImageReader(source: Any) : AutoCloseable {
    /**
     * Maps raw decoder pixels to display orientation; it stays identity for normal, undefined or
     * unreadable tags.
     */
    private val orientation = Matrix()
    private val displayToRaw = Matrix()
    private val decoder: BitmapRegionDecoder
    val width: Int
    val height: Int

    init {
        // A failed EXIF read, or an unknown source type, falls back to no rotation.
        val exif = runCatching {
            when (source) {
                is File -> ExifInterface(source.path)
                is ByteArray -> source.inputStream().use(::ExifInterface)
                else -> null
            }
        }.getOrNull()
        // 先取 EXIF 方向，随后只把同一张原图交给区域解码。
        when (exif?.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL)
            ?: ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> orientation.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> orientation.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> orientation.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                orientation.setRotate(90f)
                orientation.postScale(-1f, 1f)
            }

            ExifInterface.ORIENTATION_ROTATE_90 -> orientation.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                orientation.setRotate(270f)
                orientation.postScale(-1f, 1f)
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> orientation.setRotate(270f)
        }
        decoder = when (source) {
            is File -> BitmapRegionDecoder.newInstance(source.path, false)
            is ByteArray -> BitmapRegionDecoder.newInstance(source, 0, source.size, false)
            else -> error("原图来源无效，请重新加载图片")
        } ?: error("此图片格式暂不支持高清分区预览")
        // Example: a 4000x3000 raw image rotated 90 degrees maps to a rect 3000 wide and 4000
        // tall, spanning x from -3000 to 0. The translation below moves that rect back to the
        // origin.
        val declared = RectF(0f, 0f, decoder.width.toFloat(), decoder.height.toFloat())
        orientation.mapRect(declared)
        width = declared.width().roundToInt()
        height = declared.height().roundToInt()
        val display = Matrix(orientation)
        display.postTranslate(-declared.left, -declared.top)
        check(display.invert(displayToRaw))
    }

    /**
     * Synchronized with close, so the recycled check and the decode cannot interleave with
     * recycling.
     */
    @Synchronized
    fun decode(region: OriginalImageRegion): Bitmap {
        check(!decoder.isRecycled)
        val raw = RectF(region.rect).apply { displayToRaw.mapRect(this) }
        // The mapped rect is widened outward to whole pixels and clamped into the raw bounds
        // before decoding.
        val aligned = Rect(
            floor(raw.left).toInt().coerceIn(0, decoder.width - 1),
            floor(raw.top).toInt().coerceIn(0, decoder.height - 1),
            ceil(raw.right).toInt().coerceIn(1, decoder.width),
            ceil(raw.bottom).toInt().coerceIn(1, decoder.height),
        )
        val options = BitmapFactory.Options().apply {
            inSampleSize = region.sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = decoder.decodeRegion(aligned, options) ?: error("原图分区解码失败")
        // Unrotated images skip the extra transformed copy.
        if (orientation.isIdentity) return decoded
        return Bitmap.createBitmap(
            decoded,
            0,
            0,
            decoded.width,
            decoded.height,
            orientation,
            true,
        ).also {
            // createBitmap can hand back its source unchanged, so the decoded tile is recycled
            // only when a new bitmap was made.
            if (it !== decoded) decoded.recycle()
        }
    }

    @Synchronized
    override fun close() {
        if (!decoder.isRecycled) decoder.recycle()
    }
}
