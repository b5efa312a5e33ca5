/*
 * Stores a percentage clamped to 0–100, but only while a download of this same release is in
 * progress.
 */
package com.syvitra.oa.ai

import kotlin.ranges.coerceIn

internal fun AppViewModel.applyUpdateProgress(info: ReleaseInfo, progress: Int) {
    if (state.value.downloading && state.value.update == info) {
        state.value = state.value.copy(downloadProgress = progress.coerceIn(0, 100))
        Unit
    }
}
