/*
 * Describes one form field with its options, default value and a schema that defaults to empty
 * JSON.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

data class FormField(
    val key: String,
    val title: String,
    val type: String,
    val required: Boolean,
    val placeholder: String,
    val description: String,
    val options: List<FormOption>,
    val defaultValue: Any?,
    val schema: JSONObject = JSONObject()
)
