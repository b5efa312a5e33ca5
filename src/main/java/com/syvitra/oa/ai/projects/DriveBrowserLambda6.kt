package com.syvitra.oa.ai.projects

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Forwards its captured list and four states unchanged to driveBrowserLambda6 on every call.
 */
class DriveBrowserLambda6(
    private val items: List<JSONObject>,
    private val first: MutableState<String>,
    private val second: MutableState<String>,
    private val third: MutableState<List<DriveBrowserNavigationItem>>,
    private val fourth: MutableState<List<DriveBrowserNavigationItem>>,
) : () -> Unit {
    override fun invoke() = driveBrowserLambda6(items, first, second, third, fourth)
}
