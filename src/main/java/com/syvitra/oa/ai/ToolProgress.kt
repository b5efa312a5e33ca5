/*
 * Value type holding a label, a detail and an output string, compared field by field.
 */
package com.syvitra.oa.ai

data class ToolProgress(
    val label: String,
    val detail: String,
    val output: String
)
