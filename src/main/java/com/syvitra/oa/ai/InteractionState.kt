/*
 * Snapshot of the pending permission and form, their busy flags and errors, a notice, form answers
 * and a miss count.
 */
package com.syvitra.oa.ai

data class InteractionState(val pendingPermission: PermissionRequest? = null,
    val pendingForm: PendingForm? = null,
    val permissionBusy: Boolean = false,
    val formBusy: Boolean = false,
    val permissionError: String = "",
    val formError: String = "",
    val permissionNotice: String = "",
    val formAnswer: Map<String, Any?> = emptyMap(),
    val permissionMisses: Int = 0)
