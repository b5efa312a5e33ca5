/*
 * Callback that stores the captured server's id into the shared details state whenever it is
 * invoked.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState

internal class ServerLibraryDetailsAction(
	private val server: ManagedServer,
	private val details: MutableState<Int?>
) : () -> Unit {
	override fun invoke() {
		details.value = server.id
	}
}
