/*
 * Keeps a set of scopes that are in progress; enter returns false for a scope already held.
 */
package com.syvitra.oa.ai

class RefreshGate {
    private val active = mutableSetOf<Long>()

    @Synchronized
    fun enter(scope: Long): Boolean =
        active.add(scope)

    @Synchronized
    fun leave(scope: Long) {
        active.remove(scope)
    }
}
