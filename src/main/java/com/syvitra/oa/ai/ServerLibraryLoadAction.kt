/*
 * Zero-argument callback that starts a server library load. It passes its captured settings,
 * coroutine scope, busy flag, session id and binding state to runServerLibraryLoad.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ServerLibraryLoadAction(
	private val settings: Settings,
	private val scope: CoroutineScope,
	private val busy: MutableState<Boolean>,
	private val sessionId: String?,
	private val owner: Settings.AuthSnapshot?,
	private val bindingVersion: MutableState<Long>,
	private val api: Api,
	private val instanceId: Int,
	private val bound: MutableState<Set<Int>>,
	private val bindingError: MutableState<String>,
	private val pending: MutableState<PendingAssociation?>,
	private val notice: MutableState<String?>,
	private val error: MutableState<String?>
) : () -> Unit {
	/**
	 * Notice and error are both MutableState<String?>, so their order must follow
	 * runServerLibraryLoad's parameters; swapping them would still compile.
	 */
	override fun invoke() =
		runServerLibraryLoad(
			settings,
			scope,
			busy,
			sessionId,
			owner,
			bindingVersion,
			api,
			instanceId,
			bound,
			bindingError,
			pending,
			notice,
			error
		)
}
