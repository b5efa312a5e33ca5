/*
 * Runs a suspend block for the controller, records any failure's message as the controller's
 * error, and clears the busy flag when the block ends.
 */
package com.syvitra.oa.ai

import java.util.concurrent.CancellationException

// 执行块：取消时原样抛出，其他异常写入错误；结束时复位忙碌状态
internal class LaunchBlock(
    private val block: suspend () -> Any?,
    private val controller: PromptLibraryController,
) {
    suspend operator fun invoke(): Unit {
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the general catch, so coroutine cancellation still
            // propagates.
            throw cancelled
        } catch (e: Exception) {
            // Error and busy are only changed while controller.current() holds, so a block that is
            // no longer current leaves the controller's state alone; a null message falls back to
            // a fixed string.
            if (controller.current()) {
                controller.error = e.message ?: "\u64cd\u4f5c\u5931\u8d25"
            }
        } finally {
            if (controller.current()) {
                controller.busy = false
            }
        }
    }
}
