/*
 * Launches section refreshes concurrently, each guarded by a check that the generation and login
 * still match.
 */
package com.syvitra.oa.ai.projects

import com.syvitra.oa.ai.DirectAiLogin

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * True only while no newer generation has started and owner is still the current login, so late
 * results are dropped.
 */
internal fun NativeProjectViewModel.refreshInternalEligible(gen: Long, owner: DirectAiLogin.Identity) = gen == generation && current(owner)

// Loads every selected (key, path) section in parallel and waits for all of them.
internal suspend fun NativeProjectViewModel.refreshAll(
    scope: CoroutineScope,
    selected: List<Pair<String, String>>,
    expired: Ref.BooleanRef,
    grant: NativeGrant,
    gen: Long,
    owner: DirectAiLogin.Identity,
) {
    // All jobs launch before any join so the sections load concurrently, and they share one
    // expired flag.
    selected.map { (key, path) ->
        scope.launch { refreshSection(expired, key, grant, path, gen, owner) }
    }.joinAll()
}
