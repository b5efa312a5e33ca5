package com.syvitra.oa.ai.projects

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Forwards its captured list, place and history unchanged to driveBrowserBack on every call.
 */
class DriveBrowserBack(
    private val items: List<JSONObject>,
    private val parent: MutableState<String>,
    private val section: MutableState<String>,
    private val back: MutableState<List<DriveBrowserNavigationItem>>,
    private val forward: MutableState<List<DriveBrowserNavigationItem>>,
) : () -> Unit {
    override fun invoke() = driveBrowserBack(items, parent, section, back, forward)
}
