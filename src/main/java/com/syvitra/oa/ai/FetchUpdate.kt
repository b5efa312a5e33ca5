package com.syvitra.oa.ai

/**
 * Suspends until Updater.fetch returns; anything it throws reaches the caller.
 */
private suspend fun fetchUpdate(): ReleaseInfo = Updater.fetch()
