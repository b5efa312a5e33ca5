/*
 * Holds the state of a model switch: the fetched model list, the current choice, and progress and
 * error flags.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

data class ModelSwitchState(
    val models: List<JSONObject> = emptyList(),
    val current: ModelChoice? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val uncertain: Boolean = false,
    val error: String = "",
    val applied: Boolean = false
)
