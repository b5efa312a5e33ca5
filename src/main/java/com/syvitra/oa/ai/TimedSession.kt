/*
 * Pairs a Session with a Long activity value and a running flag that defaults to false.
 */
package com.syvitra.oa.ai

data class TimedSession(
    val session: Session,
    val activity: Long,
    val running: Boolean = false
)
