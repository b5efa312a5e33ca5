/*
 * Callable wrapper that runs the view model's suspending flush inside a coroutine.
 */
package com.syvitra.oa.ai

internal class FlushObserver(private val vm: NotesViewModel) {
    suspend operator fun invoke() {
        vm.flush()
    }
}
