/*
 * Gives a polling delay: 2 seconds when active, otherwise 6.
 */
package com.syvitra.oa.ai

object PollingCadence {
    fun delayMillis(active: Boolean): Long = if (active) 2_000L else 6_000L
}
