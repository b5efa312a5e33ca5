package com.syvitra.oa.ai

data class ReleaseInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String,
    val mandatory: Boolean,
    val sha256: String? = null,
    val size: Long? = null,
) {
    /**
     * Equal codes count as not newer.
     */
    val newer: Boolean get() = versionCode > 103

    /** The installer package's address, as the download takes it. */
    val apkUrl: String get() = url
}
