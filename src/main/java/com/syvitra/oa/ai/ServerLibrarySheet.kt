/*
 * Shows a searchable list of Host servers for one instance and session. It loads the servers again
 * whenever the instance or session changes, then runs the binding load. All state sits in
 * remembered holders created here and passed by reference to ServerLibraryLoadAction and
 * ServerLibraryListContent. Those two read and write the same holders, so a change either makes
 * shows here on the next recomposition. The search field and the bound-only checkbox write query
 * and filter for the list content to read, and notices and errors from both steps show above the
 * list.
 */
package com.syvitra.oa.ai

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Host server library of one session: lists the Host servers, binds or unbinds them, and hands
 * the text of a new binding to onInsert. It holds the state that the ServerLibrary* actions share.
 */
@Composable
fun ServerLibrarySheet(instanceId: Int, sessionId: String?, onInsert: (String) -> Unit) {
    val context = LocalContext.current
    val settings = remember { Settings(context) }
    val api = remember { Api(settings) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Collapsed group ids persist across launches in this private preferences file under
    // collapseKey, and the list content receives both the preferences and the key.
    val preferences = remember { context.getSharedPreferences("server-library", Context.MODE_PRIVATE) }
    val collapseKey = "collapsed-groups"
    // orEmpty turns a missing set into an empty one, and toSet copies it, because the set
    // getStringSet returns must not be modified.
    val collapsed = remember { mutableStateOf(preferences.getStringSet(collapseKey, null).orEmpty().toSet()) }
    // Identity snapshot taken at first composition; a successful server load is stored only while
    // settings.isCurrent still holds for it, so a list fetched for an account that has since been
    // switched away is dropped.
    val owner = remember { settings.snapshot() }
    val servers = remember { mutableStateOf(emptyList<ManagedServer>()) }
    val busy = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val details = remember { mutableStateOf<Int?>(null) }
    val pending = remember { mutableStateOf<PendingAssociation?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val bindingVersion = remember { mutableStateOf(0L) }
    val bound = remember { mutableStateOf(emptySet<Int>()) }
    val bindingError = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<ManagedServer?>(null) }
    val query = remember { mutableStateOf("") }
    val filter = remember { mutableStateOf("") }
    // A change of instance or session cancels the coroutine still running for the old pair before
    // this block starts again.
    LaunchedEffect(instanceId, sessionId) {
        loading.value = true
        runCatching {
            withContext(Dispatchers.IO) {
                // Each element of the returned JSON array becomes a ManagedServer, so a
                // getJSONObject failure on any single entry fails the whole load and lands in
                // onFailure.
                val items = api.managedServers(owner)
                (0 until items.length()).map { ManagedServer.from(items.getJSONObject(it)) }
            }
        }.onSuccess { if (settings.isCurrent(owner)) servers.value = it }
            .onFailure { error.value = it.message ?: "服务器列表读取失败" }
        // Cleared after both outcomes, and before the binding load starts, so the loading text
        // does not wait on the bindings.
        loading.value = false
        // The binding load runs only after the server step has finished and inside the same
        // effect, so a key change cancels it too; the trailing () invokes the action at once.
        ServerLibraryLoadAction(
            settings, scope, busy, sessionId, owner, bindingVersion, api, instanceId, bound, bindingError,
            pending, notice, error,
        )()
    }
    Column(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            query.value,
            { query.value = it },
            singleLine = true,
            placeholder = { Text("搜索服务器") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // filter holds either "bound" or an empty string; the list content decides what each
            // value hides.
            Checkbox(checked = filter.value == "bound", onCheckedChange = { filter.value = if (it) "bound" else "" })
            Text("只看已关联（${bound.value.size}）", fontSize = 15.sp)
        }
        // A blank binding error becomes null so it takes no line; text equal to the notice is
        // drawn in the muted colour, every other message in the error colour.
        listOfNotNull(notice.value, error.value, bindingError.value.ifBlank { null }).forEach {
            Text(it, fontSize = 14.sp, color = if (it == notice.value) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error)
        }
        // The loading text appears only while no servers are known yet, so a reload over an
        // existing list keeps the list visible.
        if (loading.value && servers.value.isEmpty()) Text("正在读取服务器…", fontSize = 15.sp)
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
            // The returned lambda is applied to this LazyListScope so the list content adds its
            // own items; whether the session id is null or blank is passed as a flag beside the id
            // itself.
            ServerLibraryListContent(
                servers.value, preferences, collapseKey, collapsed, details, sessionId.isNullOrBlank(), sessionId,
                instanceId, settings, scope, api, onInsert, clipboard, busy, loading, pending, notice, error, owner,
                bindingVersion, bound, bindingError, selected, query, filter,
            )(this)
        }
    }
}
