/*
 * Callback that makes the view model inspect the availability-task path built from the task's id;
 * getString throws JSONException when id is absent.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONObject

internal class InspectAvailabilityAction(
    private val model: DomainViewModel,
    private val task: JSONObject
) : () -> Unit {
    override fun invoke() {
        model.inspect(
            "/api/domain-availability/tasks/${task.getString("id")}"
        )
    }
}
