/*
 * Public entry point that delegates to checkUpdate, passing true.
 */
package com.syvitra.oa.ai

fun AppViewModel.checkForUpdates() = checkUpdate(true)
