/*
 * Holds one permission request: its id, session, action, message and resources.
 */
package com.syvitra.oa.ai

data class PermissionRequest(val id: String, val sessionId: String, val action: String, val message: String, val resources: List<String>)
