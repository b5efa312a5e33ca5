/*
 * Packs the lifecycle owner, view models, context, flags and session model switcher into a
 * function object for a disposable effect.
 */
package com.syvitra.oa.ai

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleOwner

internal class ChatScreenDisposableEffectLambda(
    private val owner: LifecycleOwner,
    private val model: InteractionViewModel,
    private val text: String,
    private val value: Int?,
    private val context: Context,
    private val flag: Boolean,
    private val state: AppState,
    private val switcher: SessionModelSwitcher,
) : (DisposableEffectScope) -> Any? {
    override fun invoke(scope: DisposableEffectScope): Any? {
        // Passes every captured value and the effect scope to disposableEffectBody, and returns
        // whatever that call returns.
        return disposableEffectBody(owner, model, text, value, context, flag, state, switcher, scope)
    }
}
