/*
 * Zero-argument callback that triggers a server library refresh through runServerLibraryRefresh.
 * Besides the binding and status state, it supplies the loading flag, the details id, the
 * collapsed section names and the selected server.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ServerLibraryRefreshAction(
	private val settings: Settings,
	private val scope: CoroutineScope,
	private val busy: MutableState<Boolean>,
	private val owner: Settings.AuthSnapshot?,
	private val bindingVersion: MutableState<Long>,
	private val api: Api,
	private val bound: MutableState<Set<Int>>,
	private val bindingError: MutableState<String>,
	private val pending: MutableState<PendingAssociation?>,
	private val notice: MutableState<String?>,
	private val sessionId: String?,
	private val error: MutableState<String?>,
	private val instanceId: Int,
	private val loading: MutableState<Boolean>,
	private val details: MutableState<Int?>,
	private val collapsed: MutableState<Set<String>>,
	private val selected: MutableState<ManagedServer?>
) : () -> Unit {
	/**
	 * This argument order differs from the load action, with sessionId placed after notice,
	 * because it follows runServerLibraryRefresh's signature. Same-typed neighbours like notice
	 * and error would compile if swapped.
	 */
	override fun invoke() =
		runServerLibraryRefresh(
			settings,
			scope,
			busy,
			owner,
			bindingVersion,
			api,
			bound,
			bindingError,
			pending,
			notice,
			sessionId,
			error,
			instanceId,
			loading,
			details,
			collapsed,
			selected
		)
}
