/*
 * Callback that makes the view model inspect the operations task path for this task's id; a
 * missing id makes getString throw.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONObject

internal class InspectTaskAction(
    private val model: DomainViewModel,
    private val task: JSONObject
) : () -> Unit {
    override fun invoke() {
        model.inspect("/api/domain-operations/tasks/${task.getString("id")}")
    }
}
