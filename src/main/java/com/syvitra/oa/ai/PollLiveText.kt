/*
 * Polls the live-text endpoint every 500 ms while the scope stays active, and merges each returned
 * live_text object into state.liveStream on the main thread. Instance, session, generation and
 * auth identity are captured before each request and rechecked after it, so replies for a switched
 * session are dropped.
 */
package com.syvitra.oa.ai

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.pollLiveText(scope: CoroutineScope) {
    while (scope.isActive) {
        val value = state.value
        val instanceId = value.instance?.id
        val sessionId = value.session?.id
        val expected = generation.session
        val identity = settings.snapshot()
        // Poll only while the chat is shown and something in the current session is still producing output
        if (inForeground && chatVisible && instanceId != null && sessionId != null &&
            (value.sending || value.commands.any { it.running } ||
                value.currentSessionGroupActive() ||
                value.liveStream?.sessionId == sessionId &&
                value.liveStream?.done == false)
        ) {
            // A failed request yields null and is skipped, and the loop tries again after the
            // usual delay.
            val response = runCatching {
                // The session id is URL-encoded because it goes into the query string.
                api.callAs(identity, "GET", "/opencode-instances/$instanceId/live-text?session_id=${URLEncoder.encode(sessionId, "UTF-8")}")
            }.getOrNull()
            response?.let {
                withContext(Dispatchers.Main) {
                    if (!inForeground || expected != generation.session || !settings.isCurrent(identity) ||
                        state.value.instance?.id != instanceId || state.value.session?.id != sessionId) return@withContext
                    val previous = state.value.liveStream
                    val next = LiveStream.merge(previous, it.optJSONObject("live_text"), sessionId)
                    state.value = state.value.copy(liveStream = next)
                    // History reloads once per finished message. For example, previous done=false
                    // and next done=true triggers a reload, while both done with the same
                    // messageId does not.
                    if (next?.done == true && (previous?.done != true || previous.messageId != next.messageId)) {
                        loadHistory(false)
                    }
                }
            }
        }
        delay(500)
    }
}
