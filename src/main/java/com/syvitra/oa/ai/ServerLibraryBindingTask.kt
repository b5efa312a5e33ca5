/*
 * Wraps a single call to readBindings as a suspendable task. It forwards every captured state
 * holder, then the identity snapshot and a true flag last. Whether the read finishes, throws or is
 * cancelled, busy is reset afterwards.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState

internal class ServerLibraryBindingTask(
	private val identity: Settings.AuthSnapshot,
	private val sessionId: String?,
	private val settings: Settings,
	private val owner: Settings.AuthSnapshot?,
	private val bindingVersion: MutableState<Long>,
	private val api: Api,
	private val instanceId: Int,
	private val bound: MutableState<Set<Int>>,
	private val bindingError: MutableState<String>,
	private val pending: MutableState<PendingAssociation?>,
	private val notice: MutableState<String?>,
	private val error: MutableState<String?>,
	private val busy: MutableState<Boolean>
) {
	suspend operator fun invoke() {
		try {
			readBindings(
				sessionId, settings, owner, bindingVersion, api, instanceId, bound,
				bindingError, pending, notice, error, identity, true
			)
		} finally {
			// Resetting busy in finally means an exception or cancellation inside readBindings
			// cannot leave busy stuck at true.
			busy.value = false
		}
	}
}
