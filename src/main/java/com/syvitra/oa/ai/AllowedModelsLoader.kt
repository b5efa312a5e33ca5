/*
 * Fetches the model policy and the engine models for the controller's instance and identity, then
 * returns only the models that allowedSessionModels keeps under that policy.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

// 读取实例模型并按模型策略过滤
internal class AllowedModelsLoader(private val controller: PromptLibraryController) {
    suspend operator fun invoke(): List<JSONObject> {
        val policy = controller.api.modelPolicy(controller.instance, controller.identity)
        return allowedSessionModels(controller.api.engineModels(controller.instance, controller.identity), policy)
    }
}
