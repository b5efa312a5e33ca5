/*
 * Holds one remote artifact summary normalised for display.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

/** 把远端 artifact 摘要标准化成资料页可展示的记录。 */
data class Artifact(
    val id: Int,
    val name: String,
    val path: String,
    val size: Long,
    /** 上传/归档时间；空串表示远端未提供。 */
    val createdAt: String = ""
) {
    companion object {
        /**
         * Missing keys fall back to org.json defaults: 0 for id and size, and an empty string for
         * path and created_at; a blank name becomes "文件".
         */
        fun from(o: JSONObject) = Artifact(
            id = o.optInt("id"),
            name = o.optString("name").ifBlank { "文件" },
            path = o.optString("path"),
            size = o.optLong("size"),
            createdAt = o.optString("created_at")
        )
    }
}
