/*
 * Fills a pull-to-refresh box with a lazy list built from the state's current snapshot. The list
 * holds a time header, then each pool's header followed by its account rows or an empty notice,
 * then the direct channels. Until a snapshot exists, the list holds only a loading item. The
 * shared switchTarget holder is handed unchanged to every account row.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.ApiQuotaPullToRefreshContent(
    state: ApiQuotaState,
    switchTarget: MutableState<QuotaAccount?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 84.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = {
            val snapshot = state.snapshot
            if (snapshot != null) {
                item(key = "time") { ApiQuotaTimeHeader(state = state, snapshot = snapshot) }
                snapshot.pools.forEach { pool ->
                    item(key = "pool-${pool.id}") { ApiQuotaPoolHeader(pool = pool) }
                    if (pool.accounts.isEmpty()) {
                        // The key embeds the pool id, so several empty pools still get distinct
                        // keys.
                        item(key = "empty-${pool.id}") { EmptyPoolNotice() }
                    }
                    // Keys combine pool id and account id, so one account id appearing in two
                    // pools does not produce a duplicate list key.
                    pool.accounts.forEach { account ->
                        item(key = "${pool.id}:${account.id}") {
                            ApiQuotaAccountRow(
                                account = account,
                                pool = pool,
                                switchTarget = switchTarget,
                                state = state,
                            )
                        }
                    }
                }
                // The title is added only when channels exist, so an empty channel section gets no
                // heading.
                if (snapshot.channels.isNotEmpty()) {
                    item(key = "direct-title") { DirectChannelsTitle() }
                    // Channels are keyed by position, so inserting or removing one shifts the keys
                    // of all later channels.
                    snapshot.channels.forEachIndexed { index, channel ->
                        item(key = "channel-$index") {
                            ApiQuotaChannelRow(channel = channel)
                        }
                    }
                }
            } else {
                item(key = "loading") { ApiQuotaLoading(state = state) }
            }
        },
    )
}
