/*
 * Names the session list views that can be selected.
 */
package com.syvitra.oa.ai

enum class SessionView { ACTIVE, HISTORY, ARCHIVED, ALL, TRASH, NEEDS_REPLY, PINNED, UNREAD, PAUSED }
