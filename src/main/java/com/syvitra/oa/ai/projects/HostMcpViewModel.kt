/*
 * Lists, creates and revokes MCP credentials on a Host server for the signed-in unified account,
 * and publishes the results through a Compose state. open binds a server and subject, captures the
 * grant and account cookies, loads pending protection records and then calls refresh. close resets
 * all of this. Each asynchronous result is checked against generation, the captured cookies and,
 * for reads, readVersion, so a reply that arrives after close, a reopen, an account switch or a
 * newer request is dropped. Writes go through write, which records the action with
 * HostMcpProtection before sending and completes that record only on a terminal outcome.
 */
package com.syvitra.oa.ai.projects

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvitra.oa.ai.OaException
import com.syvitra.oa.ai.Settings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HostMcpViewModel @JvmOverloads constructor(
    app: Application,
    private val client: HostMcpClient = HostMcpClient()
) : AndroidViewModel(app) {
    private val settings = Settings(app)
    private val grants = HostStore(app)
    private val protection = HostMcpProtection(app)
    val state: MutableState<HostMcpState> = mutableStateOf(HostMcpState())
    /**
     * Incremented by open and close; async work captures it and current compares it, so stale
     * coroutines cannot touch the state.
     */
    private var generation = 0L
    /**
     * Incremented by open, close, each refresh and each write, so only the newest list read may
     * apply its rows.
     */
    private var readVersion = 0L
    private var target: HostServer? = null
    /**
     * Captured by open and cleared by close; every later call requires the live grant and identity
     * to still carry these values.
     */
    private var ownerCookie = ""
    private var accountCookie = ""

    /**
     * A missing identity compares null with a string, so the result is false.
     */
    private fun account() =
        settings.unifiedIdentity()?.cookie == accountCookie

    private fun connection() =
        settings.unifiedIdentity()?.let { l -> grants.snapshot()?.takeIf { it.subject == l.uid.toString() && it.role == "admin" } }

    private fun current(g: HostGrant, generation: Long) =
        generation == this.generation &&
            account() &&
            connection()?.let { it.subject == g.subject && it.cookie == g.cookie } == true &&
            ownerCookie == g.cookie

    fun open(server: HostServer, subject: String) {
        val g = connection()
        // Reopening the same server for the same subject, grant and account keeps the current
        // state, including any unsaved secret.
        if (g?.let { it.subject == subject && it.cookie == ownerCookie } == true && account() && target?.id == server.id && state.value.server == server.id) return
        generation++
        readVersion++
        target = server
        ownerCookie = g?.cookie.orEmpty()
        accountCookie = settings.unifiedIdentity()?.cookie.orEmpty()
        // A missing or mismatched grant shows an error and returns before any list read.
        if (g?.subject != subject) {
            state.value = HostMcpState(error = "请先使用有权限的统一账户连接 Host")
            return
        }
        // A failed load sets protectionError, which blocks write until the panel is reopened.
        val protected = runCatching { protection.load(subject) }
        state.value = HostMcpState(
            subject = subject,
            server = server.id,
            pending = protected.getOrNull().orEmpty().keys,
            protectionError = protected.isFailure,
            error = if (protected.isFailure) "MCP 操作保护不可读，已暂停写入。" else ""
        )
        refresh()
    }

    fun close() {
        generation++
        readVersion++
        target = null
        ownerCookie = ""
        accountCookie = ""
        state.value = HostMcpState()
    }

    fun config() = connection()
        ?.takeIf { account() && it.subject == state.value.subject && it.cookie == ownerCookie }
        ?.let { state.value.secret?.config() }

    /** Puts the one-time config on the clipboard; the panel wipes it from there when it closes. */
    fun copyConfig(context: Context, server: HostServer) {
        val config = config()?.takeIf { state.value.server == server.id } ?: return
        HostMcpPulse.watch(config)
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("mcp.json", config))
        state.value = state.value.copy(notice = "配置已复制；关闭面板时会从剪贴板清除。")
    }

    /** Hands the config to HostMcpPulse, so that stopping it wipes any clipboard copy of it. */
    fun saveConfig(config: String) = HostMcpPulse.watch(config)

    fun clearSecret() {
        state.value = state.value.copy(secret = null, notice = "")
    }

    fun refresh() {
        val s = target ?: return
        val id = connection() ?: return
        val gnm = generation
        val read = ++readVersion
        // readVersion has already been bumped, so even an early return here invalidates an
        // in-flight read; busy blocks reads while a write runs.
        if (!account() || id.subject != state.value.subject || id.cookie != ownerCookie || state.value.busy) return
        state.value = state.value.copy(loading = true)
        viewModelScope.launch {
            try {
                val rows = withContext(Dispatchers.IO) { client.list(id, s) }
                if (!current(id, gnm) || read != readVersion) return@launch
                // Drop the one-time secret once its credential shows up as revoked or expired.
                val secret = state.value.secret?.takeIf { old ->
                    rows.none { item -> item.id == old.access.id && (item.revoked > 0L || item.expires <= System.currentTimeMillis()) }
                }
                state.value = state.value.copy(
                    loading = false,
                    items = rows,
                    secret = secret,
                    error = state.value.error.takeIf { error ->
                        !error.startsWith("MCP 列表读取失败")
                    }.orEmpty()
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not reported as a read failure.
                throw e
            } catch (e: Exception) {
                if (!current(id, gnm) || read != readVersion) return@launch
                state.value = state.value.copy(
                    loading = false,
                    error = "MCP 列表读取失败，请核对登录和权限后重试。"
                )
            }
        }
    }

    fun create(name: String, days: Int, allowWrite: Boolean) =
        write("create") { id, server, action ->
            client.create(id, server, name.trim(), days, allowWrite, action)
        }

    fun revoke(id: Long) =
        write("revoke:$id") { grant, _, action -> client.revoke(grant, id, action); null }

    /** 回执未知时保留待定记录且不重发；成功或服务端明确拒绝时完成保护记录。 */
    private fun write(
        key: String,
        run: (HostGrant, HostServer, String) -> HostMcpSecret?
    ) {
        val s = target ?: return
        val id = connection() ?: return
        val gnm = generation
        if (!account() || id.subject != state.value.subject || id.cookie != ownerCookie || state.value.busy || state.value.protectionError) return
        // For example, revoking credential 12 on server 7 gives the record key "7:revoke:12",
        // which also goes into pending.
        val account = "${s.id}:$key"
        // A failure to save the record stops the send and sets protectionError; a null result
        // returns without sending or changing state.
        val action = runCatching { protection.begin(id.subject, account) }.getOrElse {
            state.value = state.value.copy(error = "MCP 操作保护保存失败，本次未发送。", protectionError = true)
            return
        } ?: return
        // Any list read already in flight is discarded, so it cannot overwrite the state this
        // write sets.
        readVersion++
        state.value = state.value.copy(loading = false, busy = true, error = "", notice = "", pending = state.value.pending + account)
        viewModelScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                runCatching { run(id, s, action) }
            }
            val error = outcome.exceptionOrNull()
            // Success, or a listed client error such as 409, is terminal; a network failure or a
            // 500 leaves the outcome unknown and the record pending.
            val terminal = outcome.isSuccess || (error is OaException && error.status in setOf(400, 401, 403, 404, 409, 422))
            // The record is completed before the staleness check, so it is finalized even if the
            // panel has since closed.
            val finished = if (terminal) runCatching { protection.complete(id.subject, account, action) } else Result.success(Unit)
            if (!current(id, gnm)) return@launch
            state.value = state.value.copy(
                busy = false,
                pending = if (terminal && finished.isSuccess) state.value.pending - account else state.value.pending,
                protectionError = finished.isFailure,
                secret = when {
                    // Revoking the credential whose secret is held drops that secret; create
                    // replaces it, and revoke returns null, so the held secret stays otherwise.
                    outcome.isSuccess && key == "revoke:${state.value.secret?.access?.id}" -> null
                    else -> outcome.getOrNull() ?: state.value.secret
                },
                notice = if (outcome.isSuccess) {
                    if (key == "create") "已创建。配置含一次性凭据，请立即保存；关闭后不能重新读取。" else "凭据已撤销。"
                } else "",
                error = when {
                    finished.isFailure -> "已收到回执，但本机保护保存失败；写入已暂停。"
                    !terminal -> "原操作结果未知，不会重发。请刷新凭据列表核对；列表不能恢复一次性令牌，也不能证明原创建未执行。"
                    error != null -> "MCP 操作被服务端拒绝，请核对权限或登录。"
                    else -> ""
                }
            )
            // After a terminal outcome the list is reloaded to show the change.
            if (terminal) refresh()
        }
    }
}
