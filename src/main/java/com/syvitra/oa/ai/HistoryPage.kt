/*
 * Builds a history page only after checking that every data row is an object with a non-blank id,
 * throwing otherwise; the cursor is read separately.
 */
package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject

data class HistoryPage(val rows: JSONArray, val nextCursor: String) {
    companion object {
        fun from(envelope: JSONObject): HistoryPage {
            // A missing data array fails the whole page rather than giving an empty one.
            val rows = envelope.optJSONArray("data") ?: error("历史分页响应无效")
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: error("历史消息格式无效")
                if (RecentConversation.id(row).isBlank()) error("历史消息缺少标识")
            }
            return HistoryPage(rows, PaginationCursor.read(envelope.opt("cursor")))
        }
    }
}
