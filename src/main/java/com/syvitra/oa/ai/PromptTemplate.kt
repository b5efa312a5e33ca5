/*
 * Holds a prompt template whose steps may each have a model choice. Each edit returns a copy in
 * which steps and models stay aligned by index, and body() turns the template into JSON.
 */
package com.syvitra.oa.ai

import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

data class PromptTemplate(
    val id: String,
    val title: String,
    val group: String,
    val steps: List<String>,
    val kind: String = if (steps.size == 1) "single" else "queue",
    val stepModels: List<ModelChoice?> = steps.map { null },
    val code: String = ""
) {
    // Pads with null or trims to the number of steps, so 3 steps with 1 model give [m, null,
    // null].
    fun models(): List<ModelChoice?> = steps.indices.map { stepModels.getOrNull(it) }

    fun body(): JSONObject {
        var item = JSONObject().put("id", id).put("title", title).put("group_id", group).put("kind", kind)
            .put("steps", JSONArray(steps)).put("code", code)
        // A step without a model becomes JSON null, so its slot still lines up with the steps
        // array.
        item = item.put("step_models", JSONArray(models().map { choice -> choice?.body()?.getJSONObject("model") ?: JSONObject.NULL }))
        return item
    }

    fun removeStep(index: Int): PromptTemplate {
        val nextSteps = steps.filterIndexed { stepIndex, _ -> stepIndex != index }
        val nextModels = models().filterIndexed { stepIndex, _ -> stepIndex != index }
        return copy(steps = nextSteps, stepModels = nextModels)
    }

    fun moveUp(index: Int): PromptTemplate {
        val nextSteps = steps.toMutableList()
        val nextModels = models().toMutableList()
        Collections.swap(nextSteps, index, index - 1)
        // Models are swapped with their steps, so each keeps its model; index must be between 1
        // and steps.size - 1.
        Collections.swap(nextModels, index, index - 1)
        return copy(steps = nextSteps, stepModels = nextModels)
    }
}
