/*
 * Marks workspace info unverified and revokes the session-management and employee-reply
 * permissions, ignoring stale loads and changed accounts.
 */
package com.syvitra.oa.ai

import kotlin.jvm.internal.Ref

internal fun AppViewModel.clearWorkspaceVerified(
    gen: Long, identity: Settings.AuthSnapshot, workspaceVerified: Ref.BooleanRef
) {
    if (gen != generation.instance || !settings.isCurrent(identity)) return
    workspaceVerified.element = false
    state.value = state.value.copy(canManageSessions = false, canReplyEmployees = false)
}
