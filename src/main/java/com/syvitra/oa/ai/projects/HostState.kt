/*
 * Immutable state for a host screen: login and connection flags, the server list, error and notice
 * text, backup plans, and pending operations and results keyed by string; canManage decides
 * per-server rights.
 */
package com.syvitra.oa.ai.projects

data class HostState(
    val subject: String = "",
    val name: String = "",
    val connected: Boolean = false,
    val loading: Boolean = false,
    val connecting: Boolean = false,
    val servers: List<HostServer> = emptyList(),
    val error: String = "",
    val notice: String = "",
    val needsLogin: Boolean = false,
    val needsConfirmation: Boolean = false,
    val backupPlans: List<HostBackupPlan>? = null,
    val backupNotice: String = "",
    val userId: String = "",
    val administrator: Boolean = false,
    val operationProtectionError: String = "",
    val pendingOperations: Map<String, HostPendingOperation> = emptyMap(),
    val operationResults: Map<String, HostActionResult> = emptyMap(),
) {
    /**
     * Administrators may manage any server; otherwise userId must be non-blank and equal ownerId,
     * so an empty userId never matches an empty ownerId.
     */
    fun canManage(server: HostServer): Boolean =
        administrator || (userId.isNotBlank() && userId == server.ownerId)
}
