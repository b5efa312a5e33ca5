/*
 * Turns a Session into the arguments of SessionRow by gathering per-session flags from AppState,
 * the session tree and the optional list enhancements. Figures that belong to a whole session
 * family, such as last activity and paused work, are looked up by the tree root, so child rows
 * show their root's values. Tapping selects the session in the view model and then calls
 * onOpenChat. The more action stores the session and its move callback in shared state holders for
 * a menu to read.
 */
package com.syvitra.oa.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SessionRowContent(
    private val tree: SessionTree,
    private val state: AppState,
    private val sessionList: SessionListEnhancements?,
    private val pausedCounts: Map<String, Int>,
    private val vm: AppViewModel,
    private val onOpenChat: () -> Unit,
    private val menuFor: MutableState<Session?>,
    private val moveSession: MutableState<(() -> Unit)?>,
) {
    @Composable
    operator fun invoke(session: Session, onMove: () -> Unit) {
        // Indentation is capped at four levels
        val depth = tree.depth(session.id).coerceAtMost(4)
        val isRunningSidebar = isGroupRunning(state, tree, session)
        val statusLabel = state.sessionExecutionLabel(session.id, tree)
        // Falls back to the session's own updatedAt when the family activity map has no entry for
        // the root.
        val updatedTimeMs = state.sessionFamilyActivity(tree)[tree.root(session.id)] ?: session.updatedAt
        val isSelected = state.session?.id == session.id
        val isAttentionSidebar = session.id in state.attentionSessionIds
        SessionRow(
            session = session, depth = depth,
            running = isRunningSidebar,
            pinned = sessionList?.isPinned(session.id) == true,
            completionUnread = sessionCompletionUnread(state, session.id, tree),
            todo = sessionList?.groups?.todos?.get(session.id) == true,
            archived = SessionLifecycle.archived(session, sessionList?.archivedAt(session.id) ?: 0L, false),
            // A confirmed deletion no longer shows a phase
            deletionPhase = state.sessionDeletions[session.id]?.phase
                ?.takeIf { it != SessionDeletionPhase.CONFIRMED },
            pausedWork = pausedCounts[tree.root(session.id)] ?: 0,
            attention = isAttentionSidebar,
            workSessionId = sessionList?.workSessionId(session.id) ?: 0L,
            selected = isSelected,
            statusLabel = statusLabel,
            updatedTimeMs = updatedTimeMs,
            onClick = {
                vm.selectSession(session); onOpenChat()
            },
            onMore = { menuFor.value = session; moveSession.value = onMove },
        )
    }
}
