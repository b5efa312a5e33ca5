/*
 * Suspends while the given CompletionSync client syncs.
 */
package com.syvitra.oa.ai

private suspend fun markCompletionReadBlock(client: CompletionSync) {
                    client.sync()
}
