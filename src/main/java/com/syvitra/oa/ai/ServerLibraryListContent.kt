/*
 * Bundles every piece of state and service the server library list needs into one object usable
 * wherever a LazyListScope builder lambda is expected. Invoking it hands all captured values, with
 * the receiving list scope last, to buildServerLibrary, which emits the list content. Because the
 * MutableState holders are shared objects, changes made through them are seen by every other
 * holder of the same state.
 */
package com.syvitra.oa.ai

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope

class ServerLibraryListContent(
	private val servers: List<ManagedServer>,
	private val preferences: SharedPreferences,
	private val collapseKey: String,
	private val collapsed: MutableState<Set<String>>,
	private val details: MutableState<Int?>,
	private val disabled: Boolean,
	private val serverKey: String?,
	private val instanceId: Int,
	private val settings: Settings,
	private val scope: CoroutineScope,
	private val api: Api,
	private val onInsert: (String) -> Unit,
	private val clipboard: ClipboardManager,
	private val busy: MutableState<Boolean>,
	private val loading: MutableState<Boolean>,
	private val pending: MutableState<PendingAssociation?>,
	private val notice: MutableState<String?>,
	private val error: MutableState<String?>,
	private val owner: Settings.AuthSnapshot?,
	private val bindingVersion: MutableState<Long>,
	private val bound: MutableState<Set<Int>>,
	private val bindingError: MutableState<String>,
	private val selected: MutableState<ManagedServer?>,
	private val query: MutableState<String>,
	private val filter: MutableState<String>
) : (LazyListScope) -> Unit {
	/**
	 * Argument order must match buildServerLibrary's parameters exactly. Several neighbours share
	 * a type, such as busy and loading or notice and error, so a swap would still compile.
	 */
	override fun invoke(listScope: LazyListScope) =
		buildServerLibrary(
			servers,
			preferences,
			collapseKey,
			collapsed,
			details,
			disabled,
			serverKey,
			instanceId,
			settings,
			scope,
			api,
			onInsert,
			clipboard,
			busy,
			loading,
			pending,
			notice,
			error,
			owner,
			bindingVersion,
			bound,
			bindingError,
			selected,
			query,
			filter,
			listScope
		)
}
