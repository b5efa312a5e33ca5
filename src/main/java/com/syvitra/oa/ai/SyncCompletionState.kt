/*
 * Suspends on the given client's sync and returns its result.
 */
package com.syvitra.oa.ai

private suspend fun syncCompletionState(client: CompletionSync) = client.sync()
