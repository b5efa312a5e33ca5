/*
 * Pairs a local file with its MIME type and a subject.
 */
package com.syvitra.oa.ai.projects

import java.io.File

data class DrivePreview(
    val file: File,
    val mime: String,
    val subject: String,
)
