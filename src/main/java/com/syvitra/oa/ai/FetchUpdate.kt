/*
 * Fetches the latest release information through Updater.
 */
package com.syvitra.oa.ai

internal suspend fun loadReleaseInfo(): ReleaseInfo = Updater.fetch()
