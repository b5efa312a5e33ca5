/*
 * Identifies a queued original image by command id, session id and index.
 */
package com.syvitra.oa.ai

data class QueuedOriginalImage(val commandId: Int, val sessionId: String, val index: Int)
