@file:JvmName("NewSessionModelStoreKt")

package com.syvitra.oa.ai

/**
 * The status must match (or be 0 with code "failed"), and so must a known code or message phrase.
 */
fun isNewSessionModelRejected(error: Exception): Boolean = error is OaException &&
    (error.status in setOf(400, 403, 422) || (error.status == 0 && error.code == "failed")) &&
    (error.code in setOf("provider_restricted", "model_restricted", "model_not_enabled") ||
        error.message.contains("供应商已被此实例整体停用") ||
        error.message.contains("供应商已在此实例整体停用") ||
        error.message.contains("该模型已在此实例停用") ||
        error.message.contains("新模型默认停用"))
