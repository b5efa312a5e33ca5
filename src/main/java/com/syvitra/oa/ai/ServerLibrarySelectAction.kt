/*
 * Callback for choosing one server from the library. It forwards the disabled flag, session and
 * binding state, the status holders and onInsert to select. The server itself is passed as the
 * final argument.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ServerLibrarySelectAction(
	private val server: ManagedServer,
	private val disabled: Boolean,
	private val instanceId: Int,
	private val sessionId: String?,
	private val settings: Settings,
	private val scope: CoroutineScope,
	private val busy: MutableState<Boolean>,
	private val loading: MutableState<Boolean>,
	private val pending: MutableState<PendingAssociation?>,
	private val owner: Settings.AuthSnapshot?,
	private val error: MutableState<String?>,
	private val notice: MutableState<String?>,
	private val bindingVersion: MutableState<Long>,
	private val onInsert: (String) -> Unit,
	private val api: Api,
	private val bound: MutableState<Set<Int>>,
	private val bindingError: MutableState<String>
) : () -> Unit {
	/**
	 * Server is passed last, unlike its first place in the constructor, to match select's
	 * parameter order.
	 */
	override fun invoke() =
		select(
			disabled,
			instanceId,
			sessionId,
			settings,
			scope,
			busy,
			loading,
			pending,
			owner,
			error,
			notice,
			bindingVersion,
			onInsert,
			api,
			bound,
			bindingError,
			server
		)
}
