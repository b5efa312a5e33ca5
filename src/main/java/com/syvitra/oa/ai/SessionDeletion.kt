package com.syvitra.oa.ai

/**
 * Local tombstone: the retention generation it tracks and how far deletion has got.
 */
data class SessionDeletion(val generation: Long, val phase: SessionDeletionPhase)
