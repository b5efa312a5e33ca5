package com.syvitra.oa.ai

/**
 * Scopes a session list can be switched between.
 */
internal enum class SessionView { ACTIVE, HISTORY, ARCHIVED, ALL, TRASH }
