/*
 * Holds one choice for a form field: value, label and description.
 */
package com.syvitra.oa.ai

data class FormOption(val value: String, val label: String, val description: String)
