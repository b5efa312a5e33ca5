/*
 * Drives the server library list that binds Host servers to an AI session. All UI state lives in
 * MutableState holders passed to each function: bound holds the session's bound ids, busy and
 * loading block overlapping actions, pending marks one bind or unbind whose outcome is not yet
 * known, and each write bumps bindingVersion so an older read result is discarded. select performs
 * a bind or unbind and falls back to readBindings when the outcome is uncertain.
 * runServerLibraryLoad and runServerLibraryRefresh start reads, the refresh first asking the Host
 * to check the selected server, and buildServerLibrary emits the grouped rows whose clicks lead
 * back into these functions.
 */
package com.syvitra.oa.ai

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The workers behind the server library's action classes: reading the session's Host bindings,
// binding or unbinding one server, checking a server's connection, and the list's rows.

/**
 * Reads the session's bound server ids into bound. A write started meanwhile (bindingVersion moved
 * on) or another login drops the result. With settle, a pending association is resolved from what
 * the server reports: applied or not, it is no longer pending.
 */
internal suspend fun readBindings(
	sessionId: String?,
	settings: Settings,
	owner: Settings.AuthSnapshot?,
	bindingVersion: MutableState<Long>,
	api: Api,
	instanceId: Int,
	bound: MutableState<Set<Int>>,
	bindingError: MutableState<String>,
	pending: MutableState<PendingAssociation?>,
	notice: MutableState<String?>,
	error: MutableState<String?>,
	identity: Settings.AuthSnapshot,
	settle: Boolean,
) {
	// A null or blank session id means there is nothing to read.
	val session = sessionId?.takeIf { it.isNotBlank() } ?: return
	// owner is the login the screen was opened under; a different identity skips the read.
	if (owner != identity) return
	// The version is taken before the request so a write started during it voids the result, e.g.
	// the read starts at 3, select moves it to 4, and the returned ids are dropped.
	val version = bindingVersion.value
	// The network call runs on the IO dispatcher; a failure is kept in result instead of being
	// thrown.
	val result = runCatching { withContext(Dispatchers.IO) { api.serverBindings(instanceId, session, identity) } }
	if (version != bindingVersion.value || !settings.isCurrent(identity)) return
	result.onSuccess { ids ->
		bound.value = ids
		bindingError.value = ""
		val wanted = pending.value
		// Without settle, pending is left untouched, so only reads that follow a write decide its
		// outcome.
		if (settle && wanted != null) {
			pending.value = null
			// The write took effect when the reported set agrees with the wanted state: for a bind
			// the host id must be present, for an unbind absent.
			if ((wanted.host in ids) == wanted.desired) {
				error.value = null
				notice.value = if (wanted.desired) "已关联 Host #${wanted.host}" else "已取消关联 Host #${wanted.host}"
			} else {
				error.value = "Host #${wanted.host} 的关联未生效，可重新操作"
			}
		}
	}.onFailure { bindingError.value = it.message ?: "关联状态读取失败" }
}

/** Starts a binding read unless one is already running; ServerLibraryBindingTask clears busy. */
fun runServerLibraryLoad(
	settings: Settings,
	scope: CoroutineScope,
	busy: MutableState<Boolean>,
	sessionId: String?,
	owner: Settings.AuthSnapshot?,
	bindingVersion: MutableState<Long>,
	api: Api,
	instanceId: Int,
	bound: MutableState<Set<Int>>,
	bindingError: MutableState<String>,
	pending: MutableState<PendingAssociation?>,
	notice: MutableState<String?>,
	error: MutableState<String?>,
) {
	// busy is also held by bind and unbind, so a load is skipped while one of them runs.
	if (busy.value) return
	busy.value = true
	// The login snapshot is taken now, at click time, before the coroutine starts.
	val task = ServerLibraryBindingTask(
		settings.snapshot(), sessionId, settings, owner, bindingVersion, api, instanceId, bound,
		bindingError, pending, notice, error, busy,
	)
	scope.launch { task() }
}

/**
 * Asks the Host to check the selected server's connection again, shows that server's details, and
 * re-reads the bindings. loading stays set until both calls have returned.
 */
fun runServerLibraryRefresh(
	settings: Settings,
	scope: CoroutineScope,
	busy: MutableState<Boolean>,
	owner: Settings.AuthSnapshot?,
	bindingVersion: MutableState<Long>,
	api: Api,
	bound: MutableState<Set<Int>>,
	bindingError: MutableState<String>,
	pending: MutableState<PendingAssociation?>,
	notice: MutableState<String?>,
	sessionId: String?,
	error: MutableState<String?>,
	instanceId: Int,
	loading: MutableState<Boolean>,
	details: MutableState<Int?>,
	collapsed: MutableState<Set<String>>,
	selected: MutableState<ManagedServer?>,
) {
	// Either flag blocks a refresh, so it never overlaps a load, a bind or unbind, or another
	// refresh.
	if (busy.value || loading.value) return
	val server = selected.value
	val identity = settings.snapshot()
	loading.value = true
	error.value = null
	notice.value = null
	if (server != null) {
		details.value = server.id
		// Expands the selected server's group so its opened details are visible; a blank group
		// name maps to the ungrouped section's name.
		collapsed.value = collapsed.value - server.groupName.ifBlank { "未分组" }
	}
	scope.launch {
		try {
			if (server != null) {
				// A failed check is reported but does not stop the binding read below.
				val check = runCatching { withContext(Dispatchers.IO) { api.checkServer(server.id, identity) } }
				// After a login change the coroutine returns early; the finally block still clears
				// loading.
				if (!settings.isCurrent(identity)) return@launch
				check.onSuccess { notice.value = "已提交 ${server.label} 连接检查，稍后刷新查看状态" }
					.onFailure { error.value = it.message ?: "连接检查提交失败" }
			}
			// settle is true, so a pending bind or unbind left unresolved earlier is decided by
			// this read.
			readBindings(
				sessionId, settings, owner, bindingVersion, api, instanceId, bound,
				bindingError, pending, notice, error, identity, true,
			)
		} finally {
			// Runs on every path, including the early return and cancellation.
			loading.value = false
		}
	}
}

/**
 * Binds the server to the session, or unbinds it when it is bound. A bind inserts the text the
 * Host returns into the composer. A refused request (4xx) changed nothing; any other failure leaves
 * the outcome open, and a binding read settles it instead of a retry.
 */
internal fun select(
	disabled: Boolean,
	instanceId: Int,
	sessionId: String?,
	settings: Settings,
	scope: CoroutineScope,
	busy: MutableState<Boolean>,
	loading: MutableState<Boolean>,
	pending: MutableState<PendingAssociation?>,
	owner: Settings.AuthSnapshot?,
	error: MutableState<String?>,
	notice: MutableState<String?>,
	bindingVersion: MutableState<Long>,
	onInsert: (String) -> Unit,
	api: Api,
	bound: MutableState<Set<Int>>,
	bindingError: MutableState<String>,
	server: ManagedServer,
) {
	// Only one association may be in flight: disabled, busy, loading or an existing pending entry
	// each block a new click.
	if (disabled || busy.value || loading.value || pending.value != null) return
	val session = sessionId?.takeIf { it.isNotBlank() } ?: return
	val identity = settings.snapshot()
	if (owner != identity) return
	// The click toggles: a server not in bound is bound, one already bound is unbound.
	val desired = server.id !in bound.value
	busy.value = true
	error.value = null
	notice.value = null
	// Bumping the version before the request voids any read already running, so it cannot
	// overwrite bound with ids from before this write.
	bindingVersion.value += 1
	// pending is set before the call so the row shows its waiting label and other rows are blocked
	// until the outcome is known.
	pending.value = PendingAssociation(server.id, desired)
	scope.launch {
		try {
			val result = runCatching {
				withContext(Dispatchers.IO) {
					// A bind's reply becomes composer text through HostServerProtocol.bindingText;
					// an unbind yields an empty string, which is never inserted.
					if (desired) HostServerProtocol.bindingText(api.bindServer(server.id, instanceId, session, identity), server.id)
					else api.unbindServer(server.id, instanceId, session, identity).let { "" }
				}
			}
			// After a login change the result is ignored; the finally block still clears busy.
			if (!settings.isCurrent(identity)) return@launch
			result.onSuccess { text ->
				pending.value = null
				// bound is updated locally from this request's outcome instead of being read
				// again.
				bound.value = if (desired) bound.value + server.id else bound.value - server.id
				notice.value = if (desired) "已关联 ${server.label}" else "已取消关联 ${server.label}"
				if (desired) onInsert(text)
			}.onFailure {
				error.value = it.message ?: "关联操作失败"
				// A 4xx status means the Host refused and nothing changed, so pending is cleared;
				// any other error, including one without a status, starts a settling read. That
				// read runs before finally clears busy, and bindingVersion has not moved since the
				// bump above, so its result is kept.
				if ((it as? OaException)?.status in 400..499) pending.value = null
				else readBindings(
					session, settings, owner, bindingVersion, api, instanceId, bound,
					bindingError, pending, notice, error, identity, true,
				)
			}
		} finally {
			busy.value = false
		}
	}
}

/**
 * The list's items: one header per section, then its rows unless the section is collapsed. The
 * filter "bound" keeps only the servers bound to this session; serverKey is that session's id.
 */
fun buildServerLibrary(
	servers: List<ManagedServer>,
	preferences: SharedPreferences,
	collapseKey: String,
	collapsed: MutableState<Set<String>>,
	details: MutableState<Int?>,
	disabled: Boolean,
	serverKey: String?,
	instanceId: Int,
	settings: Settings,
	scope: CoroutineScope,
	api: Api,
	onInsert: (String) -> Unit,
	clipboard: ClipboardManager,
	busy: MutableState<Boolean>,
	loading: MutableState<Boolean>,
	pending: MutableState<PendingAssociation?>,
	notice: MutableState<String?>,
	error: MutableState<String?>,
	owner: Settings.AuthSnapshot?,
	bindingVersion: MutableState<Long>,
	bound: MutableState<Set<Int>>,
	bindingError: MutableState<String>,
	selected: MutableState<ManagedServer?>,
	query: MutableState<String>,
	filter: MutableState<String>,
	listScope: LazyListScope,
) {
	// The bound filter is applied to the whole list before the search query; any other filter
	// value shows every server.
	val shown = if (filter.value == "bound") servers.filter { it.id in bound.value } else servers
	for (group in serverLibrary(shown, query.value)) {
		val header = ServerLibraryGroupHeader(group, preferences, collapseKey, collapsed)
		// The group: and server: prefixes keep header keys and row keys from clashing in the lazy
		// list.
		listScope.item(key = "group:${group.name}") { with(header) { GroupHeader() } }
		// A collapsed group still emits its header but none of its rows.
		if (group.name in collapsed.value) continue
		listScope.items(group.rows, key = { "server:${it.server.id}" }) { row ->
			val server = row.server
			// A row is clickable only while the library is not disabled and no load, refresh or
			// association is running; onCheck records the server as selected before starting the
			// refresh, which reads selected.
			ServerLibraryRow(
				row = row,
				bound = server.id in bound.value,
				pending = pending.value?.host == server.id,
				open = details.value == server.id,
				enabled = !disabled && !busy.value && !loading.value,
				onSelect = ServerLibrarySelectAction(
					server, disabled, instanceId, serverKey, settings, scope, busy, loading, pending, owner,
					error, notice, bindingVersion, onInsert, api, bound, bindingError,
				),
				onDetails = ServerLibraryDetailsAction(server, details),
				onCopy = { clipboard.setText(AnnotatedString(server.address)); notice.value = "已复制 ${server.address}" },
				onCheck = {
					selected.value = server
					ServerLibraryRefreshAction(
						settings, scope, busy, owner, bindingVersion, api, bound, bindingError, pending, notice,
						serverKey, error, instanceId, loading, details, collapsed, selected,
					)()
				},
			)
		}
	}
}

@Composable
private fun ServerLibraryRow(
	row: ServerTreeRow,
	bound: Boolean,
	pending: Boolean,
	open: Boolean,
	enabled: Boolean,
	onSelect: () -> Unit,
	onDetails: () -> Unit,
	onCopy: () -> Unit,
	onCheck: () -> Unit,
) {
	val server = row.server
	// Indentation grows by 16 dp per tree depth from a 12 dp base, e.g. depth 2 gives 12 + 32 = 44
	// dp.
	Column(Modifier.fillMaxWidth().padding(start = (12 + row.depth * 16).dp, end = 12.dp)) {
		Row(
			Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled = enabled, onClick = onSelect),
			verticalAlignment = Alignment.CenterVertically,
		) {
			Column(Modifier.weight(1f)) {
				// A blank name falls back to the label.
				Text(server.name.ifBlank { server.label }, fontSize = 15.sp, maxLines = 1)
				Text(
					"${server.label} · ${serverStatusLabel(server.status)}",
					fontSize = 13.sp,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
				)
			}
			// pending takes precedence over bound, so a server awaiting its outcome shows the
			// waiting label whatever its current state.
			Text(
				when {
					pending -> "待核验"
					bound -> "已关联"
					else -> "关联"
				},
				fontSize = 15.sp,
				color = if (bound) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
			)
			// The details button has no enabled flag, so it still works while busy or loading.
			TextButton(onClick = onDetails) { Text("详情", fontSize = 15.sp) }
		}
		// The expanded part shows the address, the root only when non-blank, and copy and check
		// buttons; only check follows enabled.
		if (open) {
			Text(server.address, fontSize = 13.sp)
			if (server.root.isNotBlank()) Text(server.root, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
			Row {
				TextButton(onClick = onCopy) { Text("复制地址", fontSize = 15.sp) }
				TextButton(onClick = onCheck, enabled = enabled) { Text("检查连接", fontSize = 15.sp) }
			}
		}
	}
}

/**
 * Known status codes get a fixed label; any other non-blank status is shown as received, and a
 * blank one gets the unknown label.
 */
private fun serverStatusLabel(status: String) = when (status) {
	"ready" -> "就绪"
	"pending" -> "等待检查"
	"error" -> "连接异常"
	else -> status.ifBlank { "状态未知" }
}
