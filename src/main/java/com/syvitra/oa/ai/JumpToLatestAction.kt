/*
 * Stores the same chat state as ChatRestoringContent and forwards it to jumpToLatest when invoked.
 * Because it is a plain () -> Unit, it works as a non-composable click handler. All values are
 * fixed at construction, except the contents of the MutableState flags, which stay shared with the
 * caller.
 */
package com.syvitra.oa.ai

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Click action that forwards the captured chat state to jumpToLatest. */
internal class JumpToLatestAction(
    private val scope: CoroutineScope,
    private val restoring: MutableState<Boolean>,
    private val preserveUnresolvedPosition: MutableState<Boolean>,
    private val showQuestions: MutableState<Boolean>,
    private val readingQuestion: MutableState<Boolean>,
    private val pinnedToBottom: MutableState<Boolean>,
    private val context: Context,
    private val snapshot: Settings.AuthSnapshot?,
    private val model: AppViewModel,
    private val state: AppState,
    private val itemCount: Int,
    private val listState: LazyListState,
) : () -> Unit {
    /**
     * Each call forwards the stored arguments by name, so repeated taps call jumpToLatest again
     * with the same itemCount.
     */
    override fun invoke() {
        jumpToLatest(
            scope = scope,
            restoring = restoring,
            preserveUnresolvedPosition = preserveUnresolvedPosition,
            showQuestions = showQuestions,
            readingQuestion = readingQuestion,
            pinnedToBottom = pinnedToBottom,
            context = context,
            snapshot = snapshot,
            model = model,
            state = state,
            itemCount = itemCount,
            listState = listState,
        )
    }
}
