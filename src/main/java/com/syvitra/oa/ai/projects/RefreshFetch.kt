/*
 * Runs an interruptible blocking GET and captures any failure as a Result.
 */
package com.syvitra.oa.ai.projects

import kotlinx.coroutines.runInterruptible

internal suspend fun NativeProjectViewModel.refreshFetch(grant: NativeGrant, path: String): Result<Any?> =
    runCatching { runInterruptible { client.call(grant, "GET", path) } }
