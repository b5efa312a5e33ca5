/*
 * Starts both fetches as IO coroutines in the caller's scope, so the catalog request runs while
 * the session detail is read.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * 图片上传前的能力校验：并行读取会话详情与模型目录，
 * 再交给 [requireImageInputSupport] 判定当前会话模型是否支持图片输入。
 */
internal suspend fun CoroutineScope.checkImageInputSupport(
    model: AppViewModel,
    snapshot: Settings.AuthSnapshot,
    instance: Instance,
    session: Session,
) {
    // 并行拉取会话详情与模型目录
    val sessionDeferred = async(Dispatchers.IO) { fetchSessionDetail(model, snapshot, instance, session) }
    val catalogDeferred = async(Dispatchers.IO) { fetchModelCatalog(model, instance, snapshot) }
    val sessionObj = sessionDeferred.await()
    // Throws before anything is uploaded when the session detail or its model object is missing.
    val choice = sessionObj?.optJSONObject("model")?.let { ModelChoice.from(it) }
        ?: error("无法读取当前会话模型，图片尚未发送，请稍后重试")
    val catalog = catalogDeferred.await()
    // The catalog is awaited only after the model choice parses.
    requireImageInputSupport(catalog, choice)
}
