/*
 * Runs the blocking engineModels call inside runInterruptible, so cancelling the coroutine
 * interrupts the calling thread.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.runInterruptible
import org.json.JSONArray

/** 拉取服务端模型目录 */
internal suspend fun fetchModelCatalog(
    model: AppViewModel,
    instance: Instance,
    snapshot: Settings.AuthSnapshot,
): JSONArray = runInterruptible {
    model.api.engineModels(instance.id, snapshot)
}
