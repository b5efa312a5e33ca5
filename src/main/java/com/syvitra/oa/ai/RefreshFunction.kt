package com.syvitra.oa.ai

import com.syvitra.oa.ai.projects.HostViewModel

/**
 * Exposes a host model's refresh as a no-argument function.
 */
private class RefreshFunction(private val model: HostViewModel) : () -> Unit {
    override fun invoke() {
        model.refresh()
    }
}
