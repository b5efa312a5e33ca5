package com.syvitra.oa.ai

import android.graphics.Bitmap

/** One decoded region of the original image. */
internal data class OriginalImageTile(val region: OriginalImageRegion, val bitmap: Bitmap)
