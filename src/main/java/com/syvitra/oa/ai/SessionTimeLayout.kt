/*
 * Builds the time-ordered session list for a lazy Compose list, plus a switch between the group
 * layout and the time layout. sessionTimeOrder works out how recently each root session's tree was
 * active, keeps only user-created root sessions, and puts running ones first. sessionTimeItems
 * takes that order, cuts it to a limit, and adds a heading item whenever the section label
 * changes. The section label comes from sessionDateSection, which sorts an item into today,
 * yesterday or earlier in the given zone. SessionLayoutSwitch only reports the chosen layout
 * through onSelect, and the caller holds that state.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId

/**
 * Each root gets the largest timestamp found among its tree rows and in commandActivity, so
 * activity in a child counts for its root. For example, a root updated at 200 whose child was
 * updated at 500 gets activity 500.
 */
internal fun sessionTimeOrder(
    members: List<Session>,
    tree: SessionTree,
    commandActivity: Map<String, Long> = emptyMap(),
    executing: (Session) -> Boolean = { false },
): List<TimedSession> {
    // Latest activity seen anywhere in each session tree, keyed by root id.
    val rootUpdated = linkedMapOf<String, Long>()
    tree.rows.forEach { row ->
        val root = tree.root(row.id)
        rootUpdated[root] = maxOf(rootUpdated[root] ?: 0L, row.updatedAt)
    }
    // A command timestamp raises its root's value only when it is newer, and it can create an
    // entry for a root that has no rows in the tree.
    commandActivity.forEach { (sessionId, timestamp) ->
        val root = tree.root(sessionId)
        rootUpdated[root] = maxOf(rootUpdated[root] ?: 0L, timestamp)
    }
    // Only sessions with a blank parentId that are not automatic are kept. A root missing from the
    // map falls back to its own updatedAt. Running sessions sort ahead of all others, and the rest
    // go newest first.
    return members
        .filter { it.parentId.isBlank() && !it.automatic }
        .map { TimedSession(it, rootUpdated[tree.root(it.id)] ?: it.updatedAt, executing(it)) }
        .sortedWith(compareByDescending<TimedSession> { it.running }.thenByDescending { it.activity })
}

internal fun sessionDateSection(
    timestamp: Long,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // A zero or negative timestamp always lands in the earlier section and is never converted to a
    // date.
    if (timestamp <= 0L) return "更早"
    val date = Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate()
    return when {
        // Because the test is not-before, dates after today (clock skew or future timestamps) also
        // count as today.
        !date.isBefore(today) -> "今天"
        // Only exactly one calendar day before today in the zone counts as yesterday, so 23:59 two
        // days ago is earlier.
        date == today.minusDays(1) -> "昨天"
        else -> "更早"
    }
}

@Composable
internal fun SessionLayoutSwitch(
    layout: SessionListLayout,
    dropdown: Boolean = false,
    onSelect: (SessionListLayout) -> Unit,
) {
    val options = listOf(SessionListLayout.GROUP to "按分组", SessionListLayout.TIME to "按时间")
    if (dropdown) {
        // The open flag lives only in this composable; remember keeps it across recompositions
        // while the menu is shown.
        var open by remember { mutableStateOf(false) }
        Box {
            TextButton(
                onClick = { open = true },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(
                    "${if (layout == SessionListLayout.TIME) "按时间" else "按分组"} ▾",
                    fontSize = 15.sp,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { (option, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        modifier =
                            Modifier.semantics {
                                // Marks the current layout for accessibility services, since the
                                // menu items show no visible check.
                                selected = layout == option
                            },
                        onClick = {
                            open = false
                            onSelect(option)
                        },
                    )
                }
            }
        }
    } else {
        // The weight(1f) on each chip splits the row width equally between the two options.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            options.forEach { (option, label) ->
                FilterChip(
                    selected = layout == option,
                    onClick = { onSelect(option) },
                    label = { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Text(label, fontSize = 15.sp) } },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                )
            }
        }
    }
}

internal fun LazyListScope.sessionTimeItems(
    members: List<Session>,
    tree: SessionTree,
    limit: Int,
    now: Long,
    onMore: () -> Unit,
    activity: Map<String, Long> = emptyMap(),
    executing: (Session) -> Boolean = { false },
    row: @Composable (Session) -> Unit,
) {
    val ordered = sessionTimeOrder(members, tree, activity, executing)
    // Because of coerceAtLeast(1), a limit of zero or less still shows one session.
    val shown = ordered.take(limit.coerceAtLeast(1))
    var section: String? = null
    shown.forEach { item ->
        val next = if (item.running) "执行中" else sessionDateSection(item.activity, now)
        if (next != section) {
            section = next
            item(key = "time-heading-${next}") {
                Text(
                    next,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp).semantics { heading() },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp,
                )
            }
        }
        item(key = "time-session-${item.session.id}") { row(item.session) }
    }
    // The placeholder depends on the full order, so it appears only when no root sessions remain
    // after filtering.
    if (ordered.isEmpty()) {
        item(key = "time-empty") {
            Text(
                "暂无会话",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // The button counts the hidden sessions; with 12 ordered and a limit of 10 it shows 2.
    if (ordered.size > shown.size) {
        item(key = "time-more") {
            TextButton(
                onClick = onMore,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text("查看更多（${ordered.size - shown.size}）", fontSize = 15.sp) }
        }
    }
}
