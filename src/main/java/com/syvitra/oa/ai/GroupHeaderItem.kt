package com.syvitra.oa.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton

internal class GroupHeaderItem(
  private val group: SessionGroup,
  private val members: List<Session>,
  private val compactHeader: Boolean,
  private val active: SessionListEnhancements?,
  private val listVm: SessionListViewModel,
  private val onNewInGroup: (SessionGroup) -> Unit,
  private val tree: SessionTree,
  private val pausedCounts: Map<String, Int>,
  private val appState: AppState,
  private val modeState: MutableState<String>,
  private val targetState: MutableState<String>
) {
  @Composable
  fun LazyItemScope.Content() {
    // Members that share a tree root count once, so this counts conversations rather than raw
    // sessions.
    val rootCount = members.map { tree.root(it.id) }.distinct().size
    val todoCount = members.count { active?.groups?.todos?.get(it.id) == true }
    // Paused counts are looked up by root, so two members with the same root each add that root's
    // count.
    val pausedCount = members.sumOf { pausedCounts[tree.root(it.id)] ?: 0 }
    // A compact header skips the running and unread scans and shows both as false.
    val anyRunning = !compactHeader && members.any { appState.sessionRunningForList(it.id, tree) }
    val anyUnread = !compactHeader && members.any { sessionCompletionUnread(appState, it.id, tree) }
    val cmdEnabled = active?.busy != true
    val onToggle = remember(listVm, group) { { change(listVm, modeState) { it.toggle(group.id) } } }
    // A blank group id gets no manage command.
    val onCmd = if (group.id.isNotBlank()) remember(group) { { targetState.value = group.id; modeState.value = "manage" } } else null
    SessionGroupHeader(group, rootCount, todoCount, pausedCount, anyRunning, anyUnread, cmdEnabled, onToggle, onNewInGroup, onCmd)
  }
}

@Composable
fun LazyItemScope.PromptGroupHeaderItem(
  group: PromptGroup,
  templates: List<PromptTemplate>,
  collapsed: MutableState<Set<String>>,
  search: MutableState<String>
) {
  // Assigns a new set with this id toggled, so the state change is observed.
  TextButton(onClick = { collapsed.value = if (collapsed.value.contains(group.id)) collapsed.value - group.id else collapsed.value + group.id }) {
    // While searching, collapsed groups still show the expanded arrow.
    Text((if (collapsed.value.contains(group.id) && search.value.isBlank()) "▸" else "▾") + " ${group.name} · ${templates.size}")
  }
}
