/*
 * Copies a local file into a content URI and returns the byte count; a null output stream throws
 * IllegalStateException.
 */
package com.syvitra.oa.ai

import android.net.Uri

import java.io.File
import java.io.FileInputStream

internal fun MainActivity.copyFileToUri(uri: Uri, source: File): Long = contentResolver.openOutputStream(uri)?.use { output ->
    FileInputStream(source).use { input -> input.copyTo(output) }
} ?: error("无法写入目标位置")

internal fun writeFileToUri(activity: MainActivity, uri: Uri, source: File): Long = activity.copyFileToUri(uri, source)
