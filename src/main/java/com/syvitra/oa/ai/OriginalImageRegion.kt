/*
 * Display-space rectangle to decode, with its BitmapFactory inSampleSize value.
 */
package com.syvitra.oa.ai

import android.graphics.Rect

internal data class OriginalImageRegion(
    val rect: Rect,
    val sample: Int
)
