/*
 * Sends a prompt load for the controller's instance. With a template, it first reads the current
 * session's model and stores it as default_model. It then retains the request, posts it without
 * the draft field, and verifies it.
 */
package com.syvitra.oa.ai

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// 加载提示词：按需补上当前会话的默认模型，提交加载请求后再校验
internal class PromptLoadBlock(
    private val template: PromptTemplate?,
    private val controller: PromptLibraryController,
    private val request: JSONObject,
) {
    suspend operator fun invoke(): Unit {
        if (template != null) {
            val current = withContext(Dispatchers.IO) {
                // check throws IllegalStateException when the controller is no longer current,
                // which ends the load before any request is sent.
                check(controller.current())
                val value = controller.api.engineAs(
                    controller.identity,
                    controller.instance,
                    "GET",
                    "/api/session/" + URLEncoder.encode(controller.session, "UTF-8"),
                )
                (value as? JSONObject)?.optJSONObject("model")
            }
            // If the session has no model object, the request keeps whatever default_model it
            // already had.
            if (current != null) {
                request.put("default_model", current)
            }
        }
        // The request is retained before the post, so it is still retained when the post fails
        // with a non-4xx error.
        controller.retain(request)
        try {
            withContext(Dispatchers.IO) {
                check(controller.current())
                // The body is a copy parsed from the request's JSON text, so removing draft leaves
                // the retained request unchanged.
                controller.call(
                    "POST",
                    "/opencode-instances/" + controller.instance + "/prompt-loads",
                    JSONObject(request.toString()).apply { remove("draft") },
                )
            }
        } catch (error: OaException) {
            // 4xx：清除保留的请求并抛出；其他错误仍继续校验
            if (controller.current() && error.status in 400..499) {
                controller.retain(null)
                throw error
            }
            // A failure seen after the controller stopped being current ends the load without
            // verifying.
            if (!controller.current()) return
        }
        controller.verifyNow(request)
    }
}
