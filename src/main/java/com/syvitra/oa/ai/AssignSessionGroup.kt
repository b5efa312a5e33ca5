/*
 * Moves a session into a target group stored under a site, key and instance id, returning any
 * failure inside the Result.
 */
package com.syvitra.oa.ai

import android.app.Application

internal fun assignSessionGroup(
    model: AppViewModel,
    snapshot: Settings.AuthSnapshot,
    instance: Instance,
    session: Session,
    targetGroupId: String,
): Result<SessionGroups> {
    return runCatching {
        val groupStore = SessionGroupStore(
            model.getApplication<Application>(),
            "${snapshot.site}|${snapshot.key}|${instance.id}",
            instance.id,
        )
        val current = groupStore.load()
        // Fails when the target group no longer exists in the stored groups.
        if (current.groups.none { it.id == targetGroupId }) error("原分组已变化")
        val moved = current.move(session.id, targetGroupId)
        // The target group is saved with collapsed set to false.
        groupStore.save(moved.copy(groups = current.groups.map { group ->
            if (group.id == targetGroupId) group.copy(collapsed = false) else group
        }))
    }
}
