/*
 * Stages of a deletion tombstone, read by withSessionSnapshot when merging rows.
 */
package com.syvitra.oa.ai

enum class SessionDeletionPhase { TRASHING, VERIFYING, CONFIRMED }
