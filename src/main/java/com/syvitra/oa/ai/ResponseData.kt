package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject

object ResponseData {
    @Throws(OaException::class)
    private fun data(text: String): Any = try {
        val value = JSONObject(text).get("data")
        if (value == JSONObject.NULL) error("null")
        value
    } catch (e: Exception) {
        throw OaException(0, "bad_response", "服务端响应格式异常，请刷新重试")
    }

    /**
     * Data of the wrong shape also throws.
     */
    fun objectValue(text: String): JSONObject = data(text) as? JSONObject
        ?: throw OaException(0, "bad_response", "服务端对象响应格式异常")

    fun listValue(text: String): JSONArray = data(text) as? JSONArray
        ?: throw OaException(0, "bad_response", "服务端列表响应格式异常")
}
