/*
 * Immutable snapshot of MCP access screen state; the defaults describe an idle, empty screen with
 * no secret.
 */
package com.syvitra.oa.ai.projects

data class HostMcpState(
    val subject: String = "",
    val server: String = "",
    val items: List<HostMcpAccess> = emptyList(),
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String = "",
    val notice: String = "",
    val pending: Set<String> = emptySet(),
    val protectionError: Boolean = false,
    val secret: HostMcpSecret? = null,
)
