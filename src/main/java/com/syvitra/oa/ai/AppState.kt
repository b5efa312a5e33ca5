/*
 * Holds one immutable snapshot of the app's state: login and workspace, the selected instance and
 * session, message history and live output, queue and completion tracking, and update download
 * progress. The defaults describe a logged-out, empty state with nothing loading. Being a data
 * class, new states come from copy with changed fields. Two methods derive session permissions
 * from the workspace and permission flags.
 */
package com.syvitra.oa.ai

import java.io.File
import org.json.JSONObject

/**
 * Flags such as historyComplete and sessionsComplete default to true, so an empty list reads as
 * fully loaded until a load says otherwise.
 */
data class AppState(
    val baseUrl: String = "",
    val userName: String = "",
    val workspace: String = "",
    val selectedDirectory: String = "",
    val employeeWorkspaces: List<EmployeeWorkspace> = emptyList(),
    val canManageSessions: Boolean = false,
    val canReplyEmployees: Boolean = false,
    val loggedIn: Boolean = false,
    val instances: List<Instance> = emptyList(),
    val instance: Instance? = null,
    val sessions: List<Session> = emptyList(),
    val sessionDeletions: Map<String, SessionDeletion> = emptyMap(),
    val session: Session? = null,
    val messages: List<ChatMessage> = emptyList(),
    val liveStream: LiveStream? = null,
    val externalExecution: JSONObject? = null,
    val commands: List<Command> = emptyList(),
    val artifacts: List<Artifact> = emptyList(),
    val queuePaused: Boolean = false,
    val queueSyncError: String = "",
    val queueTargetPaused: Boolean? = null,
    val loadingSessions: Boolean = false,
    // The session-selection generation a session-list round was started under.
    val activeSessionId: Long = 0,
    val listRefreshing: Boolean = false,
    val sessionsComplete: Boolean = true,
    val loadingMessages: Boolean = false,
    val historySyncing: Boolean = false,
    val historySyncError: String = "",
    val historyFromCache: Boolean = false,
    val sessionsFromCache: Boolean = false,
    val lastSyncedAt: Long = 0,
    val openChatSession: String? = null,
    val sending: Boolean = false,
    val completionInstanceId: Int = 0,
    val sessionListStatusInstanceId: Int = 0,
    val sessionListStatusRevision: Long = 0,
    val sessionCommandActivity: Map<String, Long> = emptyMap(),
    val sessionListCommands: List<Command> = emptyList(),
    val sessionListStatusError: String = "",
    // A note about session details still being read ahead for the list; blank when there is none.
    val detailPrefetchNotice: String = "",
    val completionViewed: Map<String, Long> = emptyMap(),
    val completionLatest: Map<String, Long> = emptyMap(),
    val completionSyncError: String = "",
    val historyCompletionRead: Long = 0,
    val historyCompletionReads: Map<String, Long> = emptyMap(),
    val interrupting: Boolean = false,
    val stopPending: Boolean = false,
    val queueBusy: Boolean = false,
    val sendReceipts: List<SendReceipt> = emptyList(),
    val busy: Boolean = false,
    val error: String = "",
    val notice: String = "",
    val historyComplete: Boolean = true,
    val attachments: List<PendingAttachment> = emptyList(),
    val draft: String = "",
    val models: List<JSONObject> = emptyList(),
    val disabledModelKeys: List<String> = emptyList(),
    val update: ReleaseInfo? = null,
    val showUpdateDialog: Boolean = false,
    val pendingInstall: File? = null,
    val downloading: Boolean = false,
    val downloadProgress: Int = 0,
    val checkingUpdate: Boolean = false,
    val attentionSessionIds: Set<String> = emptySet(),
    val recoveringReads: Boolean = false,
    val loadingOlder: Boolean = false
) {
    // Defaults to the current session and is false when it is null. Otherwise canManageSessions
    // alone is enough; without it, a non-blank workspace must equal the session's directory. For
    // example, with the flag false, workspace "a" and directory "a" give true, but a blank
    // workspace gives false.
    fun canManageSession(target: Session? = session): Boolean = target != null && (canManageSessions || workspace.isNotBlank() && target.directory == workspace)
    // A null target is never read-only. The retention states trash, deleting, verifying and purged
    // make any session read-only, whatever the flags. Otherwise it is read-only only with a
    // non-blank workspace, no manage right for that session and canReplyEmployees false.
    fun readOnly(target: Session? = session): Boolean = target != null && (target.retentionState in setOf("trash", "deleting", "verifying", "purged") || workspace.isNotBlank() && !canManageSession(target) && !canReplyEmployees)
}
