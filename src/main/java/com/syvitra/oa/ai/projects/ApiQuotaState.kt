package com.syvitra.oa.ai.projects

/**
 * Immutable UI state. Every field has a default, so an empty instance means disconnected and idle,
 * with no snapshot or messages.
 */
internal data class ApiQuotaState(
    val name: String = "",
    val connected: Boolean = false,
    val loading: Boolean = false,
    val snapshot: QuotaSnapshot? = null,
    val error: String = "",
    val notice: String = "",
    val connecting: Boolean = false,
    val needsLogin: Boolean = false,
    val needsConfirmation: Boolean = false,
    val switching: Boolean = false,
    val pendingSwitches: Map<String, QuotaActivation> = emptyMap(),
    val switchProtectionError: Boolean = false,
    val switchMessage: String = "",
    val scope: String = "",
)
