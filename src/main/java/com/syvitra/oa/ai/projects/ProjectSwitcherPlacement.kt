/*
 * Holds the owner token as Compose state. release clears it only while the same token still holds
 * it, so a stale release is ignored.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class ProjectSwitcherPlacement {
    var owner by mutableStateOf<Any?>(null); private set
    fun claim(token: Any) { owner = token }
    fun release(token: Any) { if (owner === token) owner = null }
}
