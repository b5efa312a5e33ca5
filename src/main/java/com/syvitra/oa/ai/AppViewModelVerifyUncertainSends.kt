/*
 * Re-checks sends whose outcome is uncertain by fetching each receipt's command from the server,
 * and applies only a returned command with a positive id.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

// exact receipt 命中后才收敛同一个本地 pending；未命中只维持 unknown。
internal suspend fun AppViewModel.verifyUncertainSends(
    pending: List<SendReceipt>,
    gen: Long,
    identity: Settings.AuthSnapshot,
    instance: Instance,
    session: Session
) {
    pending.forEach { receipt ->
        val clientRequestId = receipt.clientRequestId ?: return@forEach
        val raw: JSONObject = runCatching { api.commandReceipt(instance.id, session.id, clientRequestId) }.getOrNull() ?: return@forEach
        // The bare return ends the whole loop once the session generation or identity has changed,
        // so no later receipt touches a stale session.
        if (gen != generation.session || !settings.isCurrent(identity)) return
        val command = raw.optJSONObject("command") ?: return@forEach
        if (command.optInt("id") > 0) {
            applyExactSendReceipt(instance.id, session.id, receipt, command, gen, identity)
        }
    }
}
