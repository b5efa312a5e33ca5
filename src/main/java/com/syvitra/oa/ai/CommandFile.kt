/*
 * Holds one attached file's name, MIME type and size, defaulting to empty and zero.
 */
package com.syvitra.oa.ai

data class CommandFile(val name: String, val mime: String = "", val size: Long = 0L)
