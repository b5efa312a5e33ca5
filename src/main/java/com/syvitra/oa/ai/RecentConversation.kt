/*
 * Picks the recent part of a conversation and pages through older history. trim keeps rows from
 * the twelfth-to-last user message onward, and recover follows cursor pages from a requested
 * cursor until it finds the rows that come after a known boundary row id. Rows may hold their
 * fields either directly or inside a nested "info" object.
 */
package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject

object RecentConversation {
    const val TURNS = 12
    const val HEAD = "@history-head:"
    /**
     * The id is read from "info" when that object exists, otherwise from the row itself; user
     * reads "type" the same way and falls back to "role" when "type" is blank.
     */
    fun id(r: JSONObject): String = (r.optJSONObject("info") ?: r).optString("id")
    fun user(r: JSONObject): Boolean {
        val x = r.optJSONObject("info") ?: r
        val type = x.optString("type").ifBlank { x.optString("role") }
        return type == "user"
    }
    fun trim(rows: List<JSONObject>): Window {
        val users = rows.indices.filter { user(rows[it]) }
        // For example, with 15 user rows cut is users[3], so the window starts at the fourth user
        // message and trimmed is true; with fewer than 12 nothing is dropped.
        val cut = if (users.size >= TURNS) users[users.size - TURNS] else 0
        return Window(rows.drop(cut), cut > 0)
    }
    // Follows the cursor chain (at most 8 pages) until the rows after `boundary` are found.
    fun recover(boundary: String, requested: String, read: (String) -> HistoryPage): HistoryPage {
        var cursor = requested.removePrefix(HEAD)
        val seen = mutableSetOf<String>()
        var found = false
        repeat(8) {
            check(seen.add(cursor)) { "历史分页游标重复" }
            val page = read(cursor)
            // found means the boundary was the last row of the previous page, so this whole page
            // follows it.
            if (found) return page
            val match = (0 until page.rows.length()).firstOrNull { id(page.rows.getJSONObject(it)) == boundary }
            if (match != null && (match + 1 < page.rows.length() || page.nextCursor.isBlank())) {
                return HistoryPage(JSONArray().apply {
                    ((match + 1) until page.rows.length()).forEach { put(page.rows.getJSONObject(it)) }
                }, page.nextCursor)
            }
            found = match != null
            check(page.nextCursor.isNotBlank()) { "历史边界已变化，请重新读取当前会话" }
            cursor = page.nextCursor
        }
        // After 8 pages with no result, a cursor marked with HEAD means the boundary was never
        // seen.
        return HistoryPage(JSONArray(), if (found) cursor else HEAD + cursor)
    }
    data class Window(val rows: List<JSONObject>, val trimmed: Boolean)
}
