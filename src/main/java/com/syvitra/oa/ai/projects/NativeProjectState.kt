/*
 * Holds the UI snapshot for one project screen: connection and loading flags, per-section loading
 * and errors, the loaded data, and the selected item with its path and method. It also keeps the
 * pending write record read from NativeProjectStore.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONObject

data class NativeProjectState(
    val subject: String = "",
    val connected: Boolean = false,
    val loading: Boolean = false,
    val writing: Boolean = false,
    val needsLogin: Boolean = false,
    val error: String = "",
    val notice: String = "",
    val data: JSONObject = JSONObject(),
    val selected: JSONObject? = null,
    val selectedPath: String = "",
    val pending: JSONObject = JSONObject(),
    val selectedMethod: String = "GET",
    val connecting: Boolean = false,
    val loadingSections: Set<String> = emptySet(),
    val sectionErrors: Map<String, String> = emptyMap(),
    val phase: String = ""
)
