/*
 * Immutable update state covering checking and downloading flags, download progress, the release
 * found, the downloaded file and messages.
 */
package com.syvitra.oa.ai

import java.io.File

data class AppUpdateState(
    val checking: Boolean = false,
    val info: ReleaseInfo? = null,
    val show: Boolean = false,
    val downloading: Boolean = false,
    val progress: Int = 0,
    val file: File? = null,
    val error: String = "",
    val notice: String = "",
)
